package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet
import com.intellij.platform.syntax.parser.WhitespacesAndCommentsBinder
import com.intellij.platform.syntax.parser.WhitespacesBinders
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.intellij.lang.css.syntax.CssElementTypes

/**
 * Left-edge binder: the comments just before an element, and the whitespace between them, belong
 * to it; the whitespace before the first of them stays outside. Without a comment the whole run
 * stays outside.
 */
@Suppress("UNUSED_PARAMETER")
fun leadingCommentsBinder(binders: WhitespacesBinders, commentTokenTypes: SyntaxElementTypeSet): WhitespacesAndCommentsBinder =
  object : WhitespacesAndCommentsBinder {
    // The edge is the index of the first comment, or the run's size when there is none; for
    // whitespace, comment, whitespace, comment it is 1.
    override fun getEdgePosition(
      tokens: List<SyntaxElementType>,
      atStreamEdge: Boolean,
      getter: WhitespacesAndCommentsBinder.TokenTextGetter
    ): Int = tokens.indexOfFirst { commentTokenTypes.contains(it) }.takeIf { it >= 0 } ?: tokens.size
  }

/** Whether the token is the `supports` function of `@import url(a.css) supports(display: grid);`. */
fun isSupportsClause(tokenType: SyntaxElementType?, tokenText: String?): Boolean =
  tokenType === CssElementTypes.CSS_FUNCTION_TOKEN && "supports".equals(tokenText, true)

/**
 * Identifiers and parentheses are not in this set.
 */
private val CSS_EXPRESSION_TYPES = syntaxElementTypeSetOf(
  CssElementTypes.CSS_FUNCTION_TOKEN, CssElementTypes.CSS_NUMBER, CssElementTypes.CSS_STRING_TOKEN,
  CssElementTypes.CSS_HASH, CssElementTypes.CSS_PERCENT, CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS,
  CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH, CssElementTypes.CSS_EQ, CssElementTypes.CSS_LT,
  CssElementTypes.CSS_GT, CssElementTypes.CSS_LE, CssElementTypes.CSS_GE, CssElementTypes.CSS_PERIOD,
  CssElementTypes.CSS_COMMA, CssElementTypes.CSS_COLON, CssElementTypes.CSS_LBRACKET, CssElementTypes.CSS_RBRACKET,
  CssElementTypes.CSS_TILDA, CssElementTypes.CSS_PIPE, CssElementTypes.CSS_AMPERSAND, CssElementTypes.CSS_HAT
)

/** The tokens that an old `expression(...)` value takes one by one. */
fun isCssExpressionType(type: SyntaxElementType?): Boolean = CSS_EXPRESSION_TYPES.containsNullable(type)
