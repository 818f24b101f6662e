// Example host: parses a .css file into a whole tree and prints it, or with --inline the text of a
// style attribute. Usage: ParseCss FILE.css | ParseCss --inline 'color: red'
package example

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxNode
import com.intellij.platform.syntax.parser.SyntaxTreeBuilder
import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.lexer.CssLexer
import fleet.com.intellij.lang.css.syntax.parsing.CssParser
import java.io.File

/** The elements that the parser collapses, to be reparsed on demand. */
val LAZY_TYPES = setOf(CssElementTypes.CSS_LAZY_STYLESHEET, CssElementTypes.CSS_DECLARATION_BLOCK, CssElementTypes.CSS_PAGE_BLOCK)

/** Parses [text] with [root] as the root element type, leaving lazy elements collapsed. */
fun parse(text: String, root: SyntaxElementType): SyntaxNode {
  // Whitespace and comment token types are handed to the builder apart from the token list, which
  // holds every token, whitespace included.
  val builder = SyntaxTreeBuilder(text, CssLexer(text).tokenize(), CssElementTypes.CSS_WHITE_SPACE, CssElementTypes.COMMENTS)
  CssParser(builder).parse(root)
  return builder.buildTree()
}

/**
 * Reparses each collapsed lazy element from its own text, with its own type as root, in its place.
 * [shift] is added to the offsets of [node] and of all below it, so that they count from the start
 * of the whole text.
 */
fun expand(node: SyntaxNode, shift: Int = 0): SyntaxNode =
  if (node.isLeaf && node.type in LAZY_TYPES) expand(parse(node.text, node.type), shift + node.startOffset)
  else node.copy(
    startOffset = node.startOffset + shift, endOffset = node.endOffset + shift, children = node.children.map { expand(it, shift) }
  )

fun main(args: Array<String>) {
  val tree = when {
    // Attribute text has no braces, so it is parsed with the declaration block as root, as in
    // "color: red".
    args.size == 2 && args[0] == "--inline" -> parse(args[1], CssElementTypes.CSS_DECLARATION_BLOCK)
    // readText decodes the file as UTF-8 unless told otherwise.
    args.size == 1 -> parse(File(args[0]).readText(), CssElementTypes.CSS_FILE)
    else -> {
      System.err.println("usage: ParseCss FILE.css | ParseCss --inline TEXT")
      return
    }
  }
  // Lazy blocks come back collapsed from parse; expand reparses them so the dump shows their
  // insides, starting from shift 0.
  print(expand(tree).dump())
}
