/*
 * Declares the cursor and tree-building calls a helper parser drives. CssMathParser reads
 * tokenType, treating null as the end, and rawLookup. It also adds tokens, opens markers through
 * createCompositeElement and calls parseFunction for nested functions.
 */
package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder

/**
 * The parser members that helper parsers such as [CssMathParser] work through.
 */
interface CssParserBase {
  val tokenType: SyntaxElementType?

  val isIdent: Boolean

  fun rawLookup(steps: Int): SyntaxElementType?

  fun lookAhead(steps: Int): SyntaxElementType?

  fun addToken()

  fun addSingleToken()

  fun createCompositeElement(): SyntaxTreeBuilder.Marker

  fun parse(root: SyntaxElementType)

  fun addIdentOrError(): Boolean

  fun advanceUntil(vararg types: SyntaxElementType)

  fun hasWhitespaceBefore(): Boolean

  fun parseFunction(strict: Boolean): Boolean
}
