// Stand-in for the maker's tree-builder API (common token types), which is not fetched.
package com.intellij.platform.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object SyntaxTokenTypes {
  val BAD_CHARACTER: SyntaxElementType = SyntaxElementType("BAD_CHARACTER")
}
