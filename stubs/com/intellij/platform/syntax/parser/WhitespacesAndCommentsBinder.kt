// Stand-in for the maker's tree-builder API (edge binders), which is not fetched.
package com.intellij.platform.syntax.parser

import com.intellij.platform.syntax.SyntaxElementType

/** Decides where an element's edge lies within the run of whitespace and comments at that edge. */
interface WhitespacesAndCommentsBinder {
  /** Returns how many of [tokens] lie before the edge. */
  fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: TokenTextGetter): Int

  fun interface TokenTextGetter {
    operator fun get(index: Int): CharSequence
  }
}

object WhitespacesBinders {
  private val GREEDY_LEFT = object : WhitespacesAndCommentsBinder {
    override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter) = 0
  }
  private val GREEDY_RIGHT = object : WhitespacesAndCommentsBinder {
    override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter) = tokens.size
  }

  /** Takes the whole run before the element inside it. */
  fun greedyLeftBinder(): WhitespacesAndCommentsBinder = GREEDY_LEFT

  /** Takes the whole run after the element inside it. */
  fun greedyRightBinder(): WhitespacesAndCommentsBinder = GREEDY_RIGHT
}
