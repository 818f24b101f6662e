// Stand-in for the maker's tree-builder API (element types and their sets), which is not fetched:
// only the members this project calls.
package com.intellij.platform.syntax

/** A token or element type, compared by identity; toString gives its name. */
class SyntaxElementType(private val name: String) {
  override fun toString(): String = name
}

class SyntaxElementTypeSet internal constructor(private val types: Set<SyntaxElementType>) {
  operator fun contains(type: SyntaxElementType?): Boolean = type in types

  fun containsNullable(type: SyntaxElementType?): Boolean = type in types
}

fun syntaxElementTypeSetOf(vararg types: SyntaxElementType): SyntaxElementTypeSet = SyntaxElementTypeSet(types.toSet())

fun emptySyntaxElementTypeSet(): SyntaxElementTypeSet = SyntaxElementTypeSet(emptySet())
