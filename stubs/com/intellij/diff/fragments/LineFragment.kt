// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.LineFragment: a changed run of
// lines, [startLine1, endLine1) of the left text against [startLine2, endLine2) of the right one.
package com.intellij.diff.fragments

interface LineFragment : DiffFragment {
  val startLine1: Int
  val endLine1: Int
  val startLine2: Int
  val endLine2: Int
}

/** Stand-in for com.intellij.diff.fragments.LineFragmentImpl. */
data class LineFragmentImpl(
  override val startLine1: Int,
  override val endLine1: Int,
  override val startLine2: Int,
  override val endLine2: Int,
  override val startOffset1: Int,
  override val endOffset1: Int,
  override val startOffset2: Int,
  override val endOffset2: Int,
) : LineFragment
