// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.SimpleDiffRequest: a two-sided
// diff, the left side first.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

open class SimpleDiffRequest(
  override val title: String?,
  val content1: DiffContent,
  val content2: DiffContent,
  val title1: String?,
  val title2: String?,
) : ContentDiffRequest() {
  override val contents: List<DiffContent> get() = listOf(content1, content2)

  val contentTitles: List<String?> get() = listOf(title1, title2)
}
