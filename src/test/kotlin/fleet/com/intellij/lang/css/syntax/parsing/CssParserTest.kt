/*
 * Checks the CSS parser one root at a time. Each test parses a text with a chosen element type as
 * root and compares the one-line form from tree against an expected string. In that form collapsed
 * lazy elements show as TYPE'text', and whitespace and comments are left out. The file test also
 * expands the lazy parts and checks that the leaves still rebuild the text.
 */
package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.parser.SyntaxNode
import fleet.com.intellij.lang.css.syntax.CssElementTypes
import example.expand
import example.parse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Each root the parser takes, through CssLexer, SyntaxTreeBuilder and CssParser as the example joins them. */
class CssParserTest {
  @Test
  fun fileBecomesOneLazyStylesheetThatTheExampleReparses() {
    val text = "/* c */ a { color: red } @page { @top-center { content: 'T' } } "
    // The single collapsed leaf spans the whole text, including the leading comment and the
    // trailing space, so the lazy element's edges take in the whitespace and comments around it.
    assertEquals("FILE(LAZY_STYLESHEET'$text')", tree(text, CssElementTypes.CSS_FILE))

    val expanded = expand(parse(text, CssElementTypes.CSS_FILE))
    val whole = expanded.dump()
    // dump writes a leaf as TYPE('text'), so this asserts that no collapsed stylesheet or block is
    // left after expand.
    assertFalse(Regex("(STYLESHEET|BLOCK)\\('").containsMatchIn(whole), whole)
    // Joining every leaf's text in dump order must give back the input, trailing space included,
    // so no token is lost or repeated.
    assertEquals(text, Regex("\\('(.*)'\\)").findAll(whole).joinToString("") { it.groupValues[1] })
    // each leaf keeps its place in the whole text
    fun leaves(node: SyntaxNode): List<SyntaxNode> = if (node.isLeaf) listOf(node) else node.children.flatMap(::leaves)
    // This holds only if nodes from reparsed pieces carry offsets into the whole text, not into
    // the piece.
    leaves(expanded).forEach { assertEquals(it.text, text.substring(it.startOffset, it.endOffset)) }
  }

  @Test
  fun lazyStylesheet() {
    // One level is parsed here: the declaration blocks of the ruleset and of @media stay
    // collapsed.
    assertEquals(
      "LAZY_STYLESHEET(STYLESHEET(CHARSET(@charset STRING(\"utf-8\") ;) " +
      "IMPORT_LIST(IMPORT(@import STRING(\"a.css\") MEDIUM_LIST(MEDIA_QUERY(screen)) ;)) " +
      "NAMESPACE_LIST(NAMESPACE(@namespace svg URI(url ( svg.xml )) ;)) " +
      "RULESET_LIST(RULESET(SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST())) , " +
      "SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. b))))) DECLARATION_BLOCK'{ color: red }') " +
      "MEDIA(@media MEDIUM_LIST(MEDIA_QUERY(print)) DECLARATION_BLOCK'{ a { color: blue } }'))))",
      tree("@charset \"utf-8\"; @import \"a.css\" screen; @namespace svg url(svg.xml); " +
           "a, .b { color: red } @media print { a { color: blue } }", CssElementTypes.CSS_LAZY_STYLESHEET)
    )
  }

  @Test
  fun declarationBlock() {
    // A nested ruleset may follow declarations inside a block, and its own block stays collapsed.
    assertEquals(
      "DECLARATION_BLOCK({ DECLARATION(width : TERM_LIST(TERM(NUMBER_TERM(10 px)))) ; " +
      "DECLARATION(color : TERM_LIST(TERM(#fff)) !important) ; DECLARATION(content : TERM_LIST(TERM(STRING(\"x\")))) ; " +
      "DECLARATION(background : TERM_LIST(TERM(URI(url ( a.png ))))) ; " +
      "DECLARATION(transform : TERM_LIST(TERM(FUNCTION(rotate ( TERM_LIST(TERM(NUMBER_TERM(45 deg))) ))))) ; " +
      "RULESET(SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(b SELECTOR_SUFFIX_LIST()))) DECLARATION_BLOCK'{ color: red }') })",
      tree("{ width: 10px; color: #fff !important; content: \"x\"; background: url(a.png); transform: rotate(45deg); b { color: red } }")
    )
  }

  @Test
  fun inlineDeclarations() {
    assertEquals(
      "DECLARATION_BLOCK(DECLARATION(color : TERM_LIST(TERM(red))) ; DECLARATION(margin : TERM_LIST(TERM(NUMBER_TERM(0)) TERM(auto))))",
      tree("color: red; margin: 0 auto")
    )
    // A missing ';' leaves an empty error element, and parsing goes on with the next declaration.
    assertEquals(
      "DECLARATION_BLOCK(DECLARATION(color : TERM_LIST(TERM(red))) ERROR<';' expected>() DECLARATION(margin : TERM_LIST(TERM(NUMBER_TERM(0)))))",
      tree("color: red margin: 0")
    )
  }

  @Test
  fun pageBlock() {
    assertEquals(
      "PAGE_BLOCK({ DECLARATION(margin : TERM_LIST(TERM(NUMBER_TERM(1 in)))) ; PAGE_MARGIN_RULE(@top-center DECLARATION_BLOCK'{ content: \"T\" }') })",
      tree("{ margin: 1in; @top-center { content: \"T\" } }", CssElementTypes.CSS_PAGE_BLOCK)
    )
  }

  @Test
  fun mathFunction() {
    // Inside calc, operators sit between TERMs, and a parenthesised group becomes one TERM.
    assertEquals(
      "DECLARATION_BLOCK(DECLARATION(width : TERM_LIST(TERM(FUNCTION(calc ( TERM_LIST(TERM(NUMBER_TERM(100 %)) - " +
      "TERM(( TERM(NUMBER_TERM(2 px)) + TERM(FUNCTION(var ( TERM_LIST(TERM(--a)) ))) )) * TERM(NUMBER_TERM(3))) ))))))",
      tree("width: calc(100% - (2px + var(--a)) * 3)")
    )
    // A trailing operator with nothing after it gives an empty error before ')'.
    assertEquals(
      "DECLARATION_BLOCK(DECLARATION(width : TERM_LIST(TERM(FUNCTION(calc ( TERM_LIST(TERM(NUMBER_TERM(1 px)) + ERROR<Operand expected>()) ))))))",
      tree("width: calc(1px + )")
    )
  }
}
