// Stand-in for the maker's tree builder, which is not fetched: it builds the tree for real from
// the tokens of a text, with the members this project calls and those that creating the builder
// and reading its tree need.
package com.intellij.platform.syntax.parser

import com.intellij.platform.syntax.SyntaxElementType
import com.intellij.platform.syntax.SyntaxElementTypeSet

/**
 * Made from [text] and its tokens (type and start offset of each). Tokens of type [whitespace] or
 * in [comments] are skipped by [tokenType], [advanceLexer] and [lookAhead].
 */
class SyntaxTreeBuilder(
  private val text: CharSequence,
  tokens: List<Pair<SyntaxElementType, Int>>,
  private val whitespace: SyntaxElementType,
  private val comments: SyntaxElementTypeSet,
) {
  private val types = tokens.map { it.first }
  private val starts = IntArray(types.size + 1) { if (it < types.size) tokens[it].second else text.length }
  private var position = 0

  /** Marker starts (the markers themselves) and ends ([Done]), in the order they were made. */
  private val production = ArrayList<Any>()

  var lastDoneMarker: Marker? = null
    private set

  val tokenType: SyntaxElementType?
    get() {
      while (position < types.size && isSkipped(position)) position++
      return types.getOrNull(position)
    }

  val tokenText: String?
    get() = tokenType?.let { text.substring(starts[position], starts[position + 1]) }

  /** Start offset of the token at the raw position. */
  val currentOffset: Int
    get() = starts[position]

  /**
   * This can leave the position on whitespace or a comment, so until tokenType is read again,
   * currentOffset gives that token's start, unlike the platform builder, which skips them first.
   */
  fun advanceLexer() {
    if (tokenType != null) position++
  }

  fun lookAhead(steps: Int): SyntaxElementType? {
    tokenType
    var left = steps
    for (i in position until types.size) {
      if (isSkipped(i)) continue
      if (left-- == 0) return types[i]
    }
    return null
  }

  fun rawLookup(steps: Int): SyntaxElementType? = types.getOrNull(position + steps)

  fun rawTokenTypeStart(steps: Int): Int = starts[(position + steps).coerceIn(0, types.size)]

  fun mark(): Marker {
    tokenType
    return Marker(position).also { production.add(it) }
  }

  /** Adds an empty error element before the current token. */
  fun error(message: String) {
    mark().error(message)
  }

  private fun isSkipped(index: Int) = types[index] === whitespace || comments.contains(types[index])

  private class Done(val marker: Marker)

  inner class Marker internal constructor(internal val start: Int) {
    private var end = start
    private var type: SyntaxElementType? = null
    private var errorMessage: String? = null
    private var collapsed = false
    private var leftBinder: WhitespacesAndCommentsBinder = DEFAULT_LEFT
    private var rightBinder: WhitespacesAndCommentsBinder = DEFAULT_RIGHT

    fun done(type: SyntaxElementType) = close(type)

    /** Closes the marker as one leaf holding all the text it covers. */
    fun collapse(type: SyntaxElementType) {
      collapsed = true
      close(type)
    }

    fun error(message: String) {
      errorMessage = message
      close(ERROR_ELEMENT)
    }

    /** Removes the marker and leaves its content to its parent. */
    fun drop() {
      production.removeAt(production.lastIndexOf(this))
    }

    /** Moves back to where the marker was made, removing it and every marker made after it. */
    fun rollbackTo() {
      position = start
      production.subList(production.lastIndexOf(this), production.size).clear()
    }

    fun setCustomEdgeTokenBinders(left: WhitespacesAndCommentsBinder?, right: WhitespacesAndCommentsBinder?) {
      left?.let { leftBinder = it }
      right?.let { rightBinder = it }
    }

    private fun close(type: SyntaxElementType) {
      this.type = type
      end = position
      production.add(Done(this))
      lastDoneMarker = this
    }

    internal fun toNode(from: Int, to: Int, children: List<SyntaxNode>) = SyntaxNode(
      type!!, starts[from], starts[to], text.substring(starts[from], starts[to]),
      if (collapsed) emptyList() else children, errorMessage, collapsed,
    )

    internal fun edge(isStart: Boolean) = if (isStart) bind(start, leftBinder) else bind(end, rightBinder)
  }

  /** Moves an edge within the run of whitespace and comments around [index], as [binder] says. */
  private fun bind(index: Int, binder: WhitespacesAndCommentsBinder): Int {
    var from = index
    while (from > 0 && isSkipped(from - 1)) from--
    var to = index
    while (to < types.size && isSkipped(to)) to++
    if (from == to) return index
    return from + binder.getEdgePosition(types.subList(from, to), from == 0 || to == types.size) {
      text.subSequence(starts[from + it], starts[from + it + 1])
    }
  }

  /** The finished tree: the first marker is its root and covers the whole text. */
  fun buildTree(): SyntaxNode {
    val root = production.first() as Marker
    val stack = ArrayDeque<Pair<Marker, Int>>()
    val children = ArrayDeque<MutableList<SyntaxNode>>()
    var token = 0
    var edge = 0
    for (event in production) {
      val marker = if (event is Done) event.marker else event as Marker
      // Edges never cross: each stays at or after the one before it.
      edge = when {
        marker === root -> if (event is Done) types.size else 0
        else -> maxOf(edge, marker.edge(event !is Done))
      }
      while (token < edge) {
        children.last().add(SyntaxNode(types[token], starts[token], starts[token + 1], text.substring(starts[token], starts[token + 1]), isLeaf = true))
        token++
      }
      if (event !is Done) {
        stack.addLast(marker to edge)
        children.addLast(ArrayList())
        continue
      }
      val (open, from) = stack.removeLast()
      check(open === marker) { "Marker '$open' is not done before '$marker'" }
      val node = marker.toNode(from, edge, children.removeLast())
      if (stack.isEmpty()) return node
      children.last().add(node)
    }
    throw IllegalStateException("The root marker is not done")
  }

  private companion object {
    val ERROR_ELEMENT = SyntaxElementType("ERROR_ELEMENT")

    /** Whitespace and comments stay outside the element at its start... */
    val DEFAULT_LEFT = object : WhitespacesAndCommentsBinder {
      override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter) = tokens.size
    }

    /** ...and at its end. */
    val DEFAULT_RIGHT = object : WhitespacesAndCommentsBinder {
      override fun getEdgePosition(tokens: List<SyntaxElementType>, atStreamEdge: Boolean, getter: WhitespacesAndCommentsBinder.TokenTextGetter) = 0
    }
  }
}

/** A node of the finished tree; a token or a collapsed element is a leaf. */
data class SyntaxNode(
  val type: SyntaxElementType,
  val startOffset: Int,
  val endOffset: Int,
  val text: String,
  val children: List<SyntaxNode> = emptyList(),
  val errorMessage: String? = null,
  val isLeaf: Boolean = false,
) {
  /** One line a node, two spaces of indent a level. */
  fun dump(): String = buildString { dumpTo(this, 0) }

  private fun dumpTo(out: StringBuilder, indent: Int) {
    out.append("  ".repeat(indent)).append(
      when {
        errorMessage != null -> "ERROR: $errorMessage"
        isLeaf -> "$type('${text.replace("\n", "\\n")}')"
        else -> "$type"
      }
    ).append('\n')
    children.forEach { it.dumpTo(out, indent + 1) }
  }
}
