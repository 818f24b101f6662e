/*
 * Lexes one string packed with edge cases and checks two things: the tokens cover the text
 * exactly, and the order of the non-whitespace token types.
 */
package fleet.com.intellij.lang.css.syntax.lexer

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import kotlin.test.Test
import kotlin.test.assertEquals

class CssLexerTest {
  @Test
  fun tokens() {
    // The text ends inside an unterminated comment, right after a string that a newline closes.
    val text = "<!-- @-webkit-keyframes @top-left-corner @x --> -a--b -5.5e2px .5% #f-1 \\31 x" +
               "(url( #{r['a.png']} ) expression( U+00?? ! IMPORTANT >>> /deep/ ^^ ^= *= <= >= < = |\n'a\\'b\n/* c"
    val tokens = CssLexer(text).tokenize()
    // Each token's text runs from its start to the next token's start. Joining the pieces back
    // into the input shows there are no gaps, overlaps or reordering.
    assertEquals(text, tokens.indices.joinToString("") { text.substring(tokens[it].second, tokens.getOrNull(it + 1)?.second ?: text.length) })
    assertEquals(
      "CSS_CDO CSS_KEYFRAMES_SYM CSS_PAGE_MARGIN_SYM CSS_ATKEYWORD CSS_CDC CSS_IDENT CSS_MINUS CSS_NUMBER CSS_IDENT " +
      "CSS_NUMBER CSS_PERCENT CSS_HASH CSS_FUNCTION_TOKEN CSS_LPAREN CSS_URI_START CSS_LPAREN CSS_URL CSS_STRING_TOKEN CSS_URL " +
      "CSS_RPAREN CSS_EXPRESSION CSS_LPAREN CSS_UNICODE_RANGE CSS_IMPORTANT CSS_GT_GT_GT CSS_SLASHED_COMBINATOR CSS_CAT CSS_BEGINS_WITH " +
      "CSS_CONTAINS CSS_LE CSS_GE CSS_LT CSS_EQ CSS_PIPE CSS_STRING_TOKEN CSS_COMMENT",
      tokens.map { it.first }.filter { it !== CssElementTypes.CSS_WHITE_SPACE }.joinToString(" ")
    )
  }
}
