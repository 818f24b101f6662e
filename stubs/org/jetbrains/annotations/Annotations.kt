// Stand-in for the maker's org.jetbrains:annotations, which is not fetched.
package org.jetbrains.annotations

/** Marks a string that is not to be translated. */
annotation class NonNls

object ApiStatus {
  /** Marks a declaration that is not part of the public API. */
  annotation class Internal
}
