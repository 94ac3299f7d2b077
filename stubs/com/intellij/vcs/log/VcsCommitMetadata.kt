// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.VcsCommitMetadata: what a commit says
// of itself.
package com.intellij.vcs.log

data class VcsCommitMetadata(val id: CommitId, val fullMessage: String, val authorName: String) {
  val subject: String get() = fullMessage.substringBefore('\n')
}
