package fleet.com.intellij.lang.css.syntax.parsing

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.syntaxElementTypeSetOf
import fleet.com.intellij.lang.css.syntax.CssElementTypes
import fleet.com.intellij.lang.css.syntax.CssSyntaxBundle.message

/**
 * Parses one argument of a math function such as calc(): operands joined by `+ - * /`. An operand
 * is a number with its touching sign and unit, an ident, a function or a parenthesised
 * expression, each made a CSS_TERM. It stops, without taking it, at `,`, `)`, `;`, `}` or the end.
 */
class CssMathParser(private val parser: CssParserBase) {
  fun parse() {
    parseOperandOrError()
    while (true) {
      val type = parser.tokenType
      // End tokens are left for the caller, which takes the ',' or ')'.
      if (isEnd(type)) return
      when (type) {
        CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS -> {
          // '+' and '-' need whitespace on both sides: 'a -b' and 'a-b' are not a subtraction.
          val spaceBefore = parser.hasWhitespaceBefore()
          parser.addToken()
          // The second check runs after the operator is taken, so it looks at the gap after it:
          // "1px+2px" is still parsed but gets "Whitespace expected".
          if (!spaceBefore || !parser.hasWhitespaceBefore()) {
            createErrorElement(message("parsing.error.whitespace.expected"))
          }
          parseOperandOrError()
        }
        CssElementTypes.CSS_ASTERISK -> {
          parser.addToken()
          parseOperandOrError()
        }
        CssElementTypes.CSS_SLASH -> {
          parser.addToken()
          // Checked before the divisor is consumed; the error is placed after it, as in "1px /
          // 2px".
          val divisorWithUnit = isNumberWithUnit()
          parseOperandOrError()
          if (divisorWithUnit) {
            createErrorElement(message("parsing.error.divider.should.be.a.number"))
          }
        }
        else -> {
          // Two operands with no operator, as in "1px 2px". The operand call here either parses an
          // operand or takes the token into an error, so the loop always advances.
          createErrorElement(message("parsing.error.operator.sign.expected"))
          parseOperandOrError()
        }
      }
    }
  }

  private fun isNumberWithUnit(): Boolean {
    // Steps past an optional sign, so "-2px" is seen as a number with a unit.
    val sign = if (parser.tokenType === CssElementTypes.CSS_PLUS || parser.tokenType === CssElementTypes.CSS_MINUS) 1 else 0
    val unit = parser.rawLookup(sign + 1)
    return parser.rawLookup(sign) === CssElementTypes.CSS_NUMBER &&
           (unit === CssElementTypes.CSS_IDENT || unit === CssElementTypes.CSS_PERCENT)
  }

  /** A missing operand is reported; a token that cannot start one is taken into the error. */
  private fun parseOperandOrError() {
    if (parseOperand()) return
    val type = parser.tokenType
    // Nothing is consumed here, so an end token or operator stays for the loop.
    if (isEnd(type) || OPERATORS.containsNullable(type)) {
      createErrorElement(message("parsing.error.operand.expected"))
    } else {
      val error = parser.createCompositeElement()
      parser.addToken()
      error.error(message("parsing.error.operand.expected"))
    }
  }

  private fun parseOperand(): Boolean {
    val type = parser.tokenType
    // A sign belongs to the operand only when a number comes right after it.
    val signedNumber = (type === CssElementTypes.CSS_PLUS || type === CssElementTypes.CSS_MINUS) &&
                       parser.rawLookup(1) === CssElementTypes.CSS_NUMBER
    if (type !== CssElementTypes.CSS_NUMBER && !signedNumber && !parser.isIdent &&
        type !== CssElementTypes.CSS_FUNCTION_TOKEN && type !== CssElementTypes.CSS_LPAREN) {
      return false
    }

    val term = parser.createCompositeElement()
    if (type === CssElementTypes.CSS_NUMBER || signedNumber) {
      val number = parser.createCompositeElement()
      if (signedNumber) parser.addToken()
      parser.addToken()
      // only a unit or '%' that touches the number belongs to it
      val unit = parser.rawLookup(0)
      if (unit === CssElementTypes.CSS_IDENT || unit === CssElementTypes.CSS_PERCENT) parser.addToken()
      number.done(CssElementTypes.CSS_NUMBER_TERM)
    } else if (type === CssElementTypes.CSS_FUNCTION_TOKEN) {
      parser.parseFunction(true)
    } else if (type === CssElementTypes.CSS_LPAREN) {
      parser.addToken()
      // The nested expression stops at ')' without taking it; with "calc((1px" the missing ')' is
      // reported here and again by the function.
      parse()
      if (parser.tokenType === CssElementTypes.CSS_RPAREN) {
        parser.addToken()
      } else {
        createErrorElement(message("parsing.error.closing.parenthesis.expected"))
      }
    } else {
      parser.addToken()
    }
    term.done(CssElementTypes.CSS_TERM)
    return true
  }

  private fun createErrorElement(message: String) {
    parser.createCompositeElement().error(message)
  }

  private fun isEnd(type: SyntaxElementType?) = type == null || END.containsNullable(type)

  private companion object {
    val END = syntaxElementTypeSetOf(
      CssElementTypes.CSS_COMMA, CssElementTypes.CSS_RPAREN, CssElementTypes.CSS_SEMICOLON, CssElementTypes.CSS_RBRACE
    )
    val OPERATORS = syntaxElementTypeSetOf(
      CssElementTypes.CSS_PLUS, CssElementTypes.CSS_MINUS, CssElementTypes.CSS_ASTERISK, CssElementTypes.CSS_SLASH
    )
  }
}
