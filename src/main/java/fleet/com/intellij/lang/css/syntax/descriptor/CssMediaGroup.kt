package fleet.com.intellij.lang.css.syntax.descriptor

/** The media groups a CSS property belongs to; no value of it is read yet. */
enum class CssMediaGroup
