// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ContentRevision: a file's
// content at one side of a change.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vcs.FilePath

interface ContentRevision {
  val file: FilePath

  /** The text, or null when it cannot be read. */
  val content: String?
}
