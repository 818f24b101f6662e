/*
 * Checks how the CSS parser nests elements for selectors, media and supports queries, at-rules,
 * declarations and math functions, and where it places error elements. Expected trees are written
 * as NAME(children). A block written as DECLARATION_BLOCK'…' appears by its text, unexpanded.
 * ERROR<message>(…) holds the message and any tokens it swallowed. The last test parses with the
 * lazy stylesheet root through example.parse and inspects the raw dump.
 */
package fleet.com.intellij.lang.css.syntax.parsing

import fleet.com.intellij.lang.css.syntax.CssElementTypes
import example.parse
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** The grammar rules, branches and error paths that parsing each root rests on. */
class CssParserRulesTest {
  @Test
  fun selectors() {
    // A type selector is followed by one suffix list that holds the class, id and attribute parts
    // in source order.
    assertEquals("SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST(CLASS(. b) ID_SELECTOR(#c) ATTRIBUTE([ x ]))))", selectors("a.b#c[x]"))
    // Each attribute matcher keeps its operator token, and its right side is wrapped in
    // ATTRIBUTE_RSIDE. A trailing `i` flag stays inside the brackets.
    assertEquals(
      "SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(ATTRIBUTE([ a = ATTRIBUTE_RSIDE(b) ]) ATTRIBUTE([ a ~= ATTRIBUTE_RSIDE(b) ]) " +
      "ATTRIBUTE([ a |= ATTRIBUTE_RSIDE(STRING(\"b\")) ]) ATTRIBUTE([ a ^= ATTRIBUTE_RSIDE(b) ]) ATTRIBUTE([ a $= ATTRIBUTE_RSIDE(b) ]) " +
      "ATTRIBUTE([ a *= ATTRIBUTE_RSIDE(b) i ]))))",
      selectors("[a=b][a~=b][a|=\"b\"][a^=b][a$=b][a*=b i]")
    )
    // The namespace prefix and `|` stay as plain tokens, also for `*|` and inside attribute
    // brackets. An empty SELECTOR_SUFFIX_LIST is still present.
    assertEquals(
      "SELECTOR(SIMPLE_SELECTOR(svg | a SELECTOR_SUFFIX_LIST())) , SELECTOR(SIMPLE_SELECTOR(* | b SELECTOR_SUFFIX_LIST())) , " +
      "SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(ATTRIBUTE([ ns | x ]))))",
      selectors("svg|a, *|b, [ns|x]")
    )
    // A pseudo-element is two COLON tokens and a name, since the lexer has no `::` operator; a
    // pseudo-class has one.
    assertEquals("SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST(PSEUDO_CLASS(: hover) PSEUDO_ELEMENT(: : before))))", selectors("a:hover::before"))
    // The arguments of `:is` and `:not` are parsed as full selector lists, with commas between the
    // selectors.
    assertEquals(
      "SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(PSEUDO_CLASS(: FUNCTION(is ( SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. b)))) , " +
      "SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. c))))) ))) " +
      "PSEUDO_CLASS(: FUNCTION(not ( SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. d))))) ))))))",
      selectors(":is(.b, .c):not(.d)")
    )
    // The nth-child argument is a term expression, not a selector: `2n+1` lexes as NUMBER, IDENT,
    // PLUS, NUMBER inside one EXPRESSION.
    assertEquals(
      "SELECTOR(SIMPLE_SELECTOR(li SELECTOR_SUFFIX_LIST(PSEUDO_CLASS(: FUNCTION(nth-child ( TERM_LIST(TERM(EXPRESSION(2 n + 1))) ))))))",
      selectors("li:nth-child(2n+1)")
    )
    // Combinators sit directly in SELECTOR between the simple selectors. These include `>>>` and
    // `/deep/`, which the lexer gives as single tokens.
    assertEquals(
      "SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST()) > SIMPLE_SELECTOR(b SELECTOR_SUFFIX_LIST()) + SIMPLE_SELECTOR(c SELECTOR_SUFFIX_LIST()) ~ " +
      "SIMPLE_SELECTOR(d SELECTOR_SUFFIX_LIST()) >>> SIMPLE_SELECTOR(e SELECTOR_SUFFIX_LIST()) /deep/ SIMPLE_SELECTOR(f SELECTOR_SUFFIX_LIST()))",
      selectors("a > b + c ~ d >>> e /deep/ f")
    )
    assertEquals("SELECTOR(SIMPLE_SELECTOR(& SELECTOR_SUFFIX_LIST(CLASS(. x))))", selectors("&.x"))
    // A trailing comma leaves an empty `Selector expected` error after it.
    assertEquals("SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST())) , ERROR<Selector expected>()", selectors("a,"))
  }

  @Test
  fun mediaQueries() {
    // `not` and `only`, the medium and `and` are plain tokens. Features sit in parentheses, and
    // `10px` becomes one NUMBER_TERM.
    assertEquals(
      "MEDIA(@media MEDIUM_LIST(MEDIA_QUERY(not print and MEDIA_EXPRESSION_LIST(MEDIA_EXPRESSION(( MEDIA_FEATURE(color) )))) , " +
      "MEDIA_QUERY(only screen and MEDIA_EXPRESSION_LIST(MEDIA_EXPRESSION(( MEDIA_FEATURE(min-width : TERM_LIST(TERM(NUMBER_TERM(10 px)))) ))))) " +
      "DECLARATION_BLOCK'{}')",
      rules("@media not print and (color), only screen and (min-width: 10px) {}")
    )
    // In range syntax, values sit directly in MEDIA_FEATURE without a TERM_LIST. `<=` and `>=`
    // arrive as single tokens.
    assertEquals(
      "MEDIA(@media MEDIUM_LIST(MEDIA_QUERY(MEDIA_EXPRESSION_LIST(MEDIA_EXPRESSION(( MEDIA_FEATURE(NUMBER_TERM(400 px) <= width < NUMBER_TERM(800 px)) )) " +
      "and MEDIA_EXPRESSION(( MEDIA_FEATURE(width >= NUMBER_TERM(600 px)) ))))) DECLARATION_BLOCK'{}')",
      rules("@media (400px <= width < 800px) and (width >= 600px) {}")
    )
    // A feature written without parentheses is still parsed as MEDIA_FEATURE. Empty errors before
    // and after it mark each missing parenthesis.
    assertEquals(
      "MEDIA(@media MEDIUM_LIST(MEDIA_QUERY(screen and MEDIA_EXPRESSION_LIST(MEDIA_EXPRESSION(ERROR<'(' expected>() " +
      "MEDIA_FEATURE(min-width) ERROR<')' expected>())))) DECLARATION_BLOCK'{}')",
      rules("@media screen and min-width {}")
    )
  }

  @Test
  fun supportsAndImport() {
    // The three forms shown are a negated condition, an or-list, and `selector()`, whose argument
    // is parsed as a selector list.
    assertEquals(
      "SUPPORTS(@supports SUPPORTS_CONDITION(not ( DECLARATION(a : TERM_LIST(TERM(b))) )) DECLARATION_BLOCK'{}') " +
      "SUPPORTS(@supports SUPPORTS_CONDITION_OR_LIST(( DECLARATION(a : TERM_LIST(TERM(b))) ) or ( DECLARATION(c : TERM_LIST(TERM(d))) )) DECLARATION_BLOCK'{}') " +
      "SUPPORTS(@supports SUPPORTS_CONDITION(FUNCTION(selector ( SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST()) > " +
      "SIMPLE_SELECTOR(b SELECTOR_SUFFIX_LIST()))) ))) DECLARATION_BLOCK'{}')",
      rules("@supports not (a: b) {} @supports (a: b) or (c: d) {} @supports selector(a > b) {}")
    )
    // Once `and` has started the list, `or` is swallowed by an `'and' expected` error, and the
    // next condition still joins the same list.
    assertEquals(
      "SUPPORTS(@supports SUPPORTS_CONDITION_AND_LIST(( DECLARATION(a : TERM_LIST(TERM(b))) ) and ( DECLARATION(c : TERM_LIST(TERM(d))) ) " +
      "ERROR<'and' expected>(or) ( DECLARATION(e : TERM_LIST(TERM(f))) )) DECLARATION_BLOCK'{}')",
      rules("@supports (a: b) and (c: d) or (e: f) {}")
    )
    // All imports go into one IMPORT_LIST, followed by an empty RULESET_LIST. `layer` may take
    // dotted parentheses or stand bare. The `supports(` function becomes SUPPORTS, holding either
    // a declaration or a negated condition.
    assertEquals(
      "IMPORT_LIST(IMPORT(@import URI(url ( a.css )) IMPORT_LAYER(layer ( x . y )) SUPPORTS(supports ( DECLARATION(display : TERM_LIST(TERM(grid))) )) " +
      "MEDIUM_LIST(MEDIA_QUERY(screen) , MEDIA_QUERY(print)) ;) " +
      "IMPORT(@import STRING(\"b.css\") IMPORT_LAYER(layer) SUPPORTS(supports ( SUPPORTS_CONDITION(not ( DECLARATION(a : TERM_LIST(TERM(b))) )) )) ;)) RULESET_LIST()",
      rules("@import url(a.css) layer(x.y) supports(display: grid) screen, print; @import \"b.css\" layer supports(not (a: b));")
    )
  }

  @Test
  fun blockAtRules() {
    // The statement form and the block form of @layer both land in IMPORT_LIST.
    assertEquals(
      "IMPORT_LIST(LAYER(@layer a , b ;) LAYER(@layer c DECLARATION_BLOCK'{ d {} }')) RULESET_LIST()",
      rules("@layer a, b; @layer c { d {} }")
    )
    // The keyframes braces are plain tokens of the rule, while each frame's block stays collapsed.
    // `50%` is NUMBER then PERCENT.
    assertEquals(
      "KEYFRAMES_RULE(@keyframes x { RULESET(SELECTOR_LIST(SELECTOR(KEYFRAMES_SELECTOR(from))) DECLARATION_BLOCK'{}') " +
      "RULESET(SELECTOR_LIST(SELECTOR(KEYFRAMES_SELECTOR(50 %)) , SELECTOR(KEYFRAMES_SELECTOR(75 %))) DECLARATION_BLOCK'{}') " +
      "RULESET(SELECTOR_LIST(SELECTOR(KEYFRAMES_SELECTOR(to))) DECLARATION_BLOCK'{}') })",
      rules("@keyframes x { from {} 50%, 75% {} to {} }")
    )
    // `10` is no keyframe selector, so the rule closes early with `'}' expected`. The rest is
    // parsed at top level and ends with the last `}` inside a `'{' expected` error.
    assertEquals(
      "KEYFRAMES_RULE(@keyframes x { ERROR<'}' expected>()) ERROR<Unexpected token>() 10 DECLARATION_BLOCK'{}' ERROR<'{' expected>(})",
      rules("@keyframes x { 10 {} }")
    )
    // A number as the keyframes name is wrapped in an error, and the braces still close the rule.
    assertEquals("KEYFRAMES_RULE(@keyframes ERROR<Invalid keyframes name>(5) { })", rules("@keyframes 5 {}"))
    assertEquals(
      "SCOPE_RULE(@scope ( SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. a))))) ) " +
      "to ( SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(SELECTOR_SUFFIX_LIST(CLASS(. b))))) ) DECLARATION_BLOCK'{}')",
      rules("@scope (.a) to (.b) {}")
    )
    assertEquals(
      "VALUE_RULE(@value VALUE_IMPORT(VALUE_IMPORTED_ALIAS_LIST(VALUE_IMPORTED_ALIAS(a) , VALUE_IMPORTED_ALIAS(b as c)) from STRING(\"./c.css\")) ;) " +
      "VALUE_RULE(@value VALUE_DECLARATION(d : VALUE_VALUE(#fff)) ;)",
      rules("@value a, b as c from \"./c.css\"; @value d: #fff;")
    )
    // These at-rules keep their blocks collapsed. An unknown `@foo` becomes GENERIC_AT_RULE,
    // ending at `;` or after a block.
    assertEquals(
      "FONT_PALETTE_VALUES(@font-palette-values --x DECLARATION_BLOCK'{ a: b }') CUSTOM_PROPERTY_AT_RULE(@property --y DECLARATION_BLOCK'{ c: d }') " +
      "COUNTER_STYLE_RULE(@counter-style thumbs DECLARATION_BLOCK'{ e: f }') GENERIC_AT_RULE(@foo bar ;) GENERIC_AT_RULE(@foo DECLARATION_BLOCK'{ x }')",
      rules("@font-palette-values --x { a: b } @property --y { c: d } @counter-style thumbs { e: f } @foo bar; @foo { x }")
    )
  }

  @Test
  fun declarations() {
    // `=` cannot start a term, so an empty `Term expected` error comes before it and `g` is still
    // parsed. The extra `}` after the block goes into `Unexpected terms`.
    assertEquals(
      "DECLARATION_BLOCK({ DECLARATION(e : TERM_LIST(TERM(f) ERROR<Term expected>() = TERM(g))) } ERROR<Unexpected terms>(}))",
      tree("{ e: f = g } }")
    )
    // A stray `}` after a ruleset is swallowed by a `'{' expected` error.
    assertEquals("RULESET(SELECTOR_LIST(SELECTOR(SIMPLE_SELECTOR(a SELECTOR_SUFFIX_LIST()))) DECLARATION_BLOCK'{}') ERROR<'{' expected>(})", rules("a {} }"))
    // The old `progid` filter value splits into ident, colon and period tokens around the terms.
    // `--y: { … }` becomes CUSTOM_MIXIN, and the `*` of `*zoom` stays inside the DECLARATION.
    assertEquals(
      "DECLARATION_BLOCK({ DECLARATION(filter : TERM_LIST(TERM(progid) : TERM(DX) . TERM(FUNCTION(Alpha ( TERM_LIST(TERM(opacity) = TERM(NUMBER_TERM(50))) ))))) ; " +
      "DECLARATION(--x : TERM_LIST(TERM(NUMBER_TERM(1 px)))) ; CUSTOM_MIXIN(--y : DECLARATION_BLOCK'{ color: red }') ; " +
      "DECLARATION(* zoom : TERM_LIST(TERM(NUMBER_TERM(1)))) })",
      tree("{ filter:progid:DX.Alpha(opacity=50); --x: 1px; --y: { color: red }; *zoom: 1 }")
    )
    // Unicode ranges are plain terms, and brackets form BRACKETED_LIST even when empty. The url
    // body is split into the URL and STRING tokens the lexer gives.
    assertEquals(
      "DECLARATION_BLOCK(DECLARATION(a : TERM_LIST(TERM(EXPRESSION(expression ( EXPRESSION_PARAMETER(a > 800 ? \"800px\" : \"auto\") ))))) ; " +
      "DECLARATION(unicode-range : TERM_LIST(TERM(U+0025-00FF) , TERM(u+4??))) ; " +
      "DECLARATION(b : TERM_LIST(BRACKETED_LIST([ TERM_LIST(TERM(c)) ]) TERM(NUMBER_TERM(1 fr)) BRACKETED_LIST([ ]) BRACKETED_LIST([ TERM_LIST(TERM(d) TERM(e)) ]))) ; " +
      "DECLARATION(c : TERM_LIST(TERM(URI(url ( #{r[ 'a.png' ]} ))))))",
      tree("a: expression(a > 800 ? \"800px\" : \"auto\"); unicode-range: U+0025-00FF, u+4??; b: [c] 1fr [] [d e]; c: url(#{r['a.png']})")
    )
  }

  @Test
  fun mathFunctions() {
    // The result is a flat sequence of terms joined by operators. `-3` after `*` is one signed
    // NUMBER_TERM because MINUS is directly followed by a NUMBER.
    assertEquals(
      "FUNCTION(calc ( TERM_LIST(TERM(NUMBER_TERM(1 px)) + TERM(NUMBER_TERM(2 px)) * TERM(NUMBER_TERM(- 3)) / TERM(NUMBER_TERM(4)) - TERM(NUMBER_TERM(5 %))) ))",
      value("calc(1px + 2px * -3 / 4 - 5%)")
    )
    // A parenthesised group is one TERM that holds its operands inline, while `var()` and a nested
    // `calc()` are FUNCTION terms.
    assertEquals(
      "FUNCTION(-webkit-calc ( TERM_LIST(TERM(( TERM(NUMBER_TERM(1 px)) + TERM(FUNCTION(var ( TERM_LIST(TERM(--x)) ))) )) * " +
      "TERM(( TERM(NUMBER_TERM(3)) - TERM(FUNCTION(calc ( TERM_LIST(TERM(NUMBER_TERM(4))) ))) ))) ))",
      value("-webkit-calc((1px + var(--x)) * (3 - calc(4)))")
    )
    // Each comma-separated argument is parsed on its own. In `1px+2px` the loop takes PLUS as an
    // operator with no space around it, so it reports whitespace first. The divisor check runs
    // before the operand, but its error follows it. A string cannot start an operand, so it is
    // swallowed by the error.
    assertEquals(
      "FUNCTION(min ( TERM_LIST(TERM(NUMBER_TERM(1 px)) + ERROR<Whitespace expected>() TERM(NUMBER_TERM(2 px)) , " +
      "TERM(NUMBER_TERM(1 px)) / TERM(NUMBER_TERM(2 px)) ERROR<Divisor should be a number>() , " +
      "TERM(NUMBER_TERM(1 px)) ERROR<Operator sign expected>() TERM(NUMBER_TERM(2 px)) , " +
      "ERROR<Operand expected>(\"x\")) ))",
      value("min(1px+2px, 1px / 2px, 1px 2px, \"x\")")
    )
    // The inner group and the function each report their own missing `)`.
    assertEquals("FUNCTION(calc ( TERM_LIST(TERM(( TERM(NUMBER_TERM(1 px)) ERROR<')' expected>())) ERROR<')' expected>())", value("calc((1px"))
  }

  @Test
  fun leadingCommentsBelongToTheRulesetList() {
    // The newline after `@import` stays outside RULESET_LIST. Both comments, and the space between
    // them, bind to it.
    assertContains(
      parse("@import \"a\";\n/* b */ /* c */\na {}", CssElementTypes.CSS_LAZY_STYLESHEET).dump(),
      "    CSS_WHITE_SPACE('\\n')\n    CSS_RULESET_LIST\n      CSS_COMMENT('/* b */')\n      CSS_WHITE_SPACE(' ')\n      CSS_COMMENT('/* c */')\n"
    )
  }
}
