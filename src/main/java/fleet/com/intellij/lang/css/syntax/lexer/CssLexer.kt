/*
 * Splits CSS text into a flat list of (type, start offset) pairs for SyntaxTreeBuilder, building
 * no structure. tokenize calls lexToken until the shared offset reaches the end. lexToken picks a
 * branch from the characters at offset, and each branch ends in add, which records the token at
 * the current offset and moves offset to the token's end. Scanners such as nameEnd, escapeEnd,
 * stringEnd and numberEnd only compute an end index and never move offset. For `url(` a single
 * lexIdent call emits several tokens and re-enters lexToken for whitespace and quoted strings in
 * the address.
 */
package fleet.com.intellij.lang.css.syntax.lexer

import com.intellij.platform.syntax.SyntaxElementType
import fleet.com.intellij.lang.css.syntax.CssElementTypes

/**
 * Turns CSS text into the tokens that the parser reads: the type and start offset of each. Every
 * character lands in exactly one token.
 */
class CssLexer(private val text: CharSequence) {
  /**
   * Token ends are not stored: a token runs up to the next pair's offset, or to the end of the
   * text for the last one.
   */
  private val tokens = ArrayList<Pair<SyntaxElementType, Int>>()
  /**
   * Start of the token being lexed. Only add moves it, and every lexToken branch advances it by at
   * least one character, so the loop in tokenize ends.
   */
  private var offset = 0

  /**
   * A second call finds offset already at the end and returns the same list unchanged.
   */
  fun tokenize(): List<Pair<SyntaxElementType, Int>> {
    while (offset < text.length) {
      lexToken()
    }
    return tokens
  }

  /**
   * Past the end it yields NUL, so lookaheads such as at(offset + 1) fail their test instead of
   * throwing.
   */
  private fun at(index: Int): Char = if (index < text.length) text[index] else '\u0000'

  /**
   * The match ignores case, so `! IMPORTANT` and `/DEEP/` match too; a prefix that would run past
   * the end does not match.
   */
  private fun startsWith(prefix: String, index: Int = offset) = text.regionMatches(index, prefix, 0, prefix.length, ignoreCase = true)

  private fun add(type: SyntaxElementType, end: Int) {
    tokens.add(type to offset)
    offset = end
  }

  private fun isNameStart(c: Char) = c.isLetter() || c == '_' || c.code >= 0x80

  private fun isNameChar(index: Int) = isNameStart(at(index)) || at(index).isDigit() || at(index) == '-' || isEscape(index)

  private fun isEscape(index: Int) = at(index) == '\\' && index + 1 < text.length && at(index + 1) != '\n'

  /**
   * One leading `-` is allowed before a name start or escape, and `--` alone also starts a name.
   * So `-a` and `--b` qualify but `-5` does not, and `-5.5e2px` lexes as MINUS, NUMBER `5.5e2`,
   * IDENT `px`.
   */
  private fun isIdentStart(index: Int): Boolean {
    val next = if (at(index) == '-') index + 1 else index
    return isNameStart(at(next)) || isEscape(next) || next > index && at(next) == '-'
  }

  /** The end of the name that starts at [index]. */
  private fun nameEnd(index: Int): Int {
    var i = index
    // An escape is skipped as a unit, so a backslash never cuts the name short.
    while (i < text.length && isNameChar(i)) i = if (isEscape(i)) escapeEnd(i) else i + 1
    return i
  }

  /**
   * The end of the escape at [index]: up to six hex digits and the one whitespace after them, or
   * else the one escaped character.
   */
  private fun escapeEnd(index: Int): Int {
    // The cap allows at most six hex digits after the backslash. For `\31 x` the digits end at
    // index + 3 and a space follows, so the escape ends at index + 4 and `x` continues the same
    // name.
    val hexEnd = skipWhile(index + 1) { it.isHexDigit() }.coerceAtMost(index + 7)
    // With no hex digit, the escape covers the backslash and the one character after it.
    return if (hexEnd == index + 1) index + 2 else if (at(hexEnd).isWhitespace()) hexEnd + 1 else hexEnd
  }

  private fun lexToken() {
    val c = text[offset]
    when {
      c.isWhitespace() -> add(CssElementTypes.CSS_WHITE_SPACE, skipWhile(offset) { it.isWhitespace() })
      startsWith("/*") -> {
        val end = text.indexOf("*/", offset + 2)
        add(CssElementTypes.CSS_COMMENT, if (end < 0) text.length else end + 2)
      }
      startsWith("<!--") -> add(CssElementTypes.CSS_CDO, offset + 4)
      startsWith("-->") -> add(CssElementTypes.CSS_CDC, offset + 3)
      c == '"' || c == '\'' -> add(CssElementTypes.CSS_STRING_TOKEN, stringEnd(offset))
      (c == 'u' || c == 'U') && at(offset + 1) == '+' && (at(offset + 2).isHexDigit() || at(offset + 2) == '?') -> {
        var end = skipWhile(offset + 2) { it.isHexDigit() || it == '?' }
        // A range part is taken only when a hex digit follows the `-`: `U+0025-00FF` is one token,
        // and `U+00??` ends after the last `?`.
        if (at(end) == '-' && at(end + 1).isHexDigit()) end = skipWhile(end + 1) { it.isHexDigit() }
        add(CssElementTypes.CSS_UNICODE_RANGE, end)
      }
      isIdentStart(offset) -> lexIdent()
      // `.` starts a number only before a digit, so `.5%` gives NUMBER `.5` then PERCENT, while a
      // lone `.` falls through to the PERIOD operator.
      c.isDigit() || c == '.' && at(offset + 1).isDigit() -> add(CssElementTypes.CSS_NUMBER, numberEnd())
      // Name characters include digits and `-`, so `#f-1` and `#123` are each one HASH.
      c == '#' && isNameChar(offset + 1) -> add(CssElementTypes.CSS_HASH, nameEnd(offset + 1))
      c == '@' && isIdentStart(offset + 1) -> {
        val end = nameEnd(offset + 1)
        // The name is looked up lower-cased and without the `@`. `@-webkit-keyframes` gives
        // KEYFRAMES_SYM, `@top-left-corner` gives PAGE_MARGIN_SYM, and an unknown `@x` gives plain
        // ATKEYWORD.
        add(AT_KEYWORDS[text.substring(offset + 1, end).lowercase()] ?: CssElementTypes.CSS_ATKEYWORD, end)
      }
      // Whitespace between `!` and `important` ends up inside the one IMPORTANT token. A `!`
      // without the word matches no operator and becomes BAD_CHARACTER.
      c == '!' && startsWith("important", skipWhile(offset + 1) { it.isWhitespace() }) ->
        add(CssElementTypes.CSS_IMPORTANT, skipWhile(offset + 1) { it.isWhitespace() } + "important".length)
      startsWith("/deep/") -> add(CssElementTypes.CSS_SLASHED_COMBINATOR, offset + 6)
      else -> {
        val operator = OPERATORS.firstOrNull { startsWith(it.first) }
        // Text that no operator matches becomes a one-character BAD_CHARACTER, so the loop still
        // advances.
        add(operator?.second ?: CssElementTypes.CSS_BAD_CHARACTER, offset + (operator?.first?.length ?: 1))
      }
    }
  }

  private fun skipWhile(index: Int, predicate: (Char) -> Boolean): Int {
    var i = index
    while (i < text.length && predicate(text[i])) i++
    return i
  }

  /** A quoted string with backslash escapes; an unterminated one ends at the line's end. */
  private fun stringEnd(index: Int): Int {
    val quote = text[index]
    var i = index + 1
    while (i < text.length) {
      // Only the quote that opened the string closes it. A backslash skips the next character, so
      // `\'` does not close the string and an escaped newline does not end it. A bare newline ends
      // the string before itself; in the test, `'a\'b` followed by a newline is one STRING_TOKEN.
      when (text[i]) {
        quote -> return i + 1
        '\n' -> return i
        '\\' -> i++
      }
      i++
    }
    return text.length
  }

  private fun numberEnd(): Int {
    var end = skipWhile(offset) { it.isDigit() }
    // The fraction and the exponent, which may carry one sign, are taken only when digits follow.
    // So `5.5e2px` ends before `px`, while in `1e` only `1` is the number.
    if (at(end) == '.' && at(end + 1).isDigit()) end = skipWhile(end + 1) { it.isDigit() }
    if (at(end) == 'e' || at(end) == 'E') {
      val digits = if (at(end + 1) == '+' || at(end + 1) == '-') end + 2 else end + 1
      if (at(digits).isDigit()) end = skipWhile(digits) { it.isDigit() }
    }
    return end
  }

  /** An identifier, or a function name when `(` follows: `url(...)` takes its address too. */
  private fun lexIdent() {
    val end = nameEnd(offset)
    if (at(end) != '(') return add(CssElementTypes.CSS_IDENT, end)
    // The name is lower-cased, so `URL(` and `Expression(` are recognized too.
    val name = text.substring(offset, end).lowercase()
    if (name != "url") {
      // The `(` is not taken here; the next lexToken emits it as LPAREN.
      add(if (name == "expression") CssElementTypes.CSS_EXPRESSION else CssElementTypes.CSS_FUNCTION_TOKEN, end)
      return
    }
    add(CssElementTypes.CSS_URI_START, end)
    // For url the `(` is emitted here, so the address loop starts right after it.
    add(CssElementTypes.CSS_LPAREN, end + 1)
    // The address, as strings and unquoted parts, up to ')'.
    while (offset < text.length && text[offset] != ')') {
      // The closing `)` is left for the main loop, which emits it as RPAREN; at the end of the
      // text the loop simply stops. `url( #{r['a.png']} )` yields URL `#{r[`, STRING `'a.png'`,
      // URL `]}`, with whitespace tokens around them.
      when {
        text[offset].isWhitespace() || text[offset] == '"' || text[offset] == '\'' -> lexToken()
        else -> {
          var i = offset
          // An escape is taken whole, so `\)` or an escaped quote stays inside the URL token.
          while (i < text.length && !text[i].isWhitespace() && text[i] !in ")\"'") i = if (isEscape(i)) escapeEnd(i) else i + 1
          add(CssElementTypes.CSS_URL, i)
        }
      }
    }
  }

  private fun Char.isHexDigit() = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

  private companion object {
    /**
     * Keys are lower case to match the lower-cased lookup, and vendor spellings share one type.
     * The 16 page-margin names added with `+` all map to PAGE_MARGIN_SYM.
     */
    val AT_KEYWORDS: Map<String, SyntaxElementType> = mapOf(
      "charset" to CssElementTypes.CSS_CHARSET_SYM,
      "import" to CssElementTypes.CSS_IMPORT_SYM,
      "namespace" to CssElementTypes.CSS_NAMESPACE_SYM,
      "media" to CssElementTypes.CSS_MEDIA_SYM,
      "page" to CssElementTypes.CSS_PAGE_SYM,
      "font-face" to CssElementTypes.CSS_FONTFACE_SYM,
      "keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-webkit-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-moz-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "-o-keyframes" to CssElementTypes.CSS_KEYFRAMES_SYM,
      "supports" to CssElementTypes.CSS_SUPPORTS_SYM,
      "document" to CssElementTypes.CSS_DOCUMENT_SYM,
      "-moz-document" to CssElementTypes.CSS_DOCUMENT_SYM,
      "region" to CssElementTypes.CSS_REGION_SYM,
      "scope" to CssElementTypes.CSS_SCOPE_SYM,
      "counter-style" to CssElementTypes.CSS_COUNTER_STYLE_SYM,
      "viewport" to CssElementTypes.CSS_VIEWPORT_SYM,
      "-ms-viewport" to CssElementTypes.CSS_VIEWPORT_SYM,
      "container" to CssElementTypes.CSS_CONTAINER_SYM,
      "layer" to CssElementTypes.CSS_LAYER_SYM,
      "starting-style" to CssElementTypes.CSS_STARTING_STYLE_SYM,
      "view-transition" to CssElementTypes.CSS_VIEW_TRANSITION_SYM,
      "font-palette-values" to CssElementTypes.CSS_FONT_PALETTE_VALUES_SYM,
      "property" to CssElementTypes.CSS_CUSTOM_PROPERTY_AT_RULE_SYM,
      "value" to CssElementTypes.CSS_VALUE_SYM,
    ) + listOf("top-left-corner", "top-left", "top-center", "top-right", "top-right-corner",
               "bottom-left-corner", "bottom-left", "bottom-center", "bottom-right", "bottom-right-corner",
               "left-top", "left-middle", "left-bottom", "right-top", "right-middle", "right-bottom")
      .associateWith { CssElementTypes.CSS_PAGE_MARGIN_SYM }

    /** Longer operators first, so that `>>>` is not read as `>`. */
    val OPERATORS: List<Pair<String, SyntaxElementType>> = listOf(
      ">>>" to CssElementTypes.CSS_GT_GT_GT,
      "^^" to CssElementTypes.CSS_CAT,
      "~=" to CssElementTypes.CSS_INCLUDES,
      "|=" to CssElementTypes.CSS_DASHMATCH,
      "^=" to CssElementTypes.CSS_BEGINS_WITH,
      "$=" to CssElementTypes.CSS_ENDS_WITH,
      "*=" to CssElementTypes.CSS_CONTAINS,
      "<=" to CssElementTypes.CSS_LE,
      ">=" to CssElementTypes.CSS_GE,
      "^" to CssElementTypes.CSS_HAT,
      "<" to CssElementTypes.CSS_LT,
      ">" to CssElementTypes.CSS_GT,
      "=" to CssElementTypes.CSS_EQ,
      "{" to CssElementTypes.CSS_LBRACE,
      "}" to CssElementTypes.CSS_RBRACE,
      "(" to CssElementTypes.CSS_LPAREN,
      ")" to CssElementTypes.CSS_RPAREN,
      "[" to CssElementTypes.CSS_LBRACKET,
      "]" to CssElementTypes.CSS_RBRACKET,
      ";" to CssElementTypes.CSS_SEMICOLON,
      ":" to CssElementTypes.CSS_COLON,
      "," to CssElementTypes.CSS_COMMA,
      "." to CssElementTypes.CSS_PERIOD,
      "*" to CssElementTypes.CSS_ASTERISK,
      "&" to CssElementTypes.CSS_AMPERSAND,
      "|" to CssElementTypes.CSS_PIPE,
      "+" to CssElementTypes.CSS_PLUS,
      "-" to CssElementTypes.CSS_MINUS,
      "/" to CssElementTypes.CSS_SLASH,
      "~" to CssElementTypes.CSS_TILDA,
      "%" to CssElementTypes.CSS_PERCENT,
    )
  }
}
