package fleet.com.intellij.lang.css.syntax

/**
 * Lookups must lower-case the function name first, since every entry is lower case.
 */
object CssConstants {
  /** The math functions of CSS Values and Units Level 4, in lower case. */
  val MATH_FUNCTIONS: Set<String> = setOf(
    "calc", "min", "max", "clamp", "round", "mod", "rem", "sin", "cos", "tan", "asin", "acos", "atan", "atan2",
    "pow", "sqrt", "hypot", "log", "exp", "abs", "sign"
  )
}
