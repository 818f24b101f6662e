// Stand-in for the maker's localization annotations, which are not fetched.
package fleet.com.intellij.multiplatform.openapi.util

object NlsContexts {
  /** Marks a string shown to the user as a parsing error. */
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
  annotation class ParsingError
}
