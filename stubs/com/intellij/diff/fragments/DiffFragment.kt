// Stand-in for the IntelliJ Platform's com.intellij.diff.fragments.DiffFragment: a changed range of two texts.
package com.intellij.diff.fragments

interface DiffFragment {
  val startOffset1: Int
  val endOffset1: Int
  val startOffset2: Int
  val endOffset2: Int
}

/** Stand-in for com.intellij.diff.fragments.DiffFragmentImpl. */
data class DiffFragmentImpl(
  override val startOffset1: Int,
  override val endOffset1: Int,
  override val startOffset2: Int,
  override val endOffset2: Int,
) : DiffFragment
