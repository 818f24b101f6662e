package fleet.com.intellij.lang.css.syntax

import java.text.MessageFormat

/**
 * Message texts of the CSS syntax, read from [DefaultCssSyntaxResources].
 */
object CssSyntaxBundle {
  /**
   * The text of [key] with its `{0}`-style parameters filled in; a key that is not listed yields no
   * text. A text without parameters is returned as written, since MessageFormat would take the
   * quotes out of texts such as "'}' expected".
   */
  fun message(key: String, vararg params: Any): String {
    // An unlisted key gives an empty string rather than an exception, so a misspelt key shows as a
    // blank message.
    val text = DefaultCssSyntaxResources.mappings[key] ?: return ""
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}
