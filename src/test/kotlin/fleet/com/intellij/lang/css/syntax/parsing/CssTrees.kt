package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.parser.SyntaxNode
import fleet.com.intellij.lang.css.syntax.CssElementTypes
import example.LAZY_TYPES
import example.parse

/**
 * The tree of [text] parsed with [root], as the example parses it, in one line: an element as
 * `TYPE(children)` without the `CSS_` prefix, a token as its text, a collapsed element as
 * `TYPE'text'`, an error as `ERROR<message>(children)`; whitespace and comments are left out.
 */
fun tree(text: String, root: SyntaxElementType = CssElementTypes.CSS_DECLARATION_BLOCK): String = line(parse(text, root))

private fun line(node: SyntaxNode): String {
  // An error message wins over the type, so an error element shows as ERROR<message> whatever its
  // type.
  val name = node.errorMessage?.let { "ERROR<$it>" } ?: node.type.toString().removePrefix("CSS_")
  return when {
    // Whitespace and comments are dropped only among element children; the text of a collapsed
    // leaf keeps them.
    !node.isLeaf -> "$name(" + node.children.filter { it.type !== CssElementTypes.CSS_WHITE_SPACE && it.type !== CssElementTypes.CSS_COMMENT }.joinToString(" ", transform = ::line) + ")"
    // A leaf whose type is outside LAZY_TYPES prints as bare text, even if it is a collapsed
    // element.
    node.type in LAZY_TYPES -> "$name'${node.text}'"
    else -> node.text
  }
}

/** The rules of a stylesheet: its [tree] without the stylesheet and ruleset list around them. */
fun rules(text: String): String = tree(text, CssElementTypes.CSS_LAZY_STYLESHEET)
  .removeSurrounding("LAZY_STYLESHEET(STYLESHEET(", "))").removeSurrounding("RULESET_LIST(", ")")

/** What the selector list of `text {}` holds. */
fun selectors(text: String): String = rules("$text {}").removeSurrounding("RULESET(SELECTOR_LIST(", ") DECLARATION_BLOCK'{}')")

/** The term that the declaration `a: text` holds. */
fun value(text: String): String = tree("a: $text").removeSurrounding("DECLARATION_BLOCK(DECLARATION(a : TERM_LIST(TERM(", "))))")
