// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.ContentDiffRequest: a diff of
// contents, the left (old) side first.
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

abstract class ContentDiffRequest : DiffRequest() {
  abstract val contents: List<DiffContent>
}
