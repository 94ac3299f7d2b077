// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.CommitDetailsGetter: loads what
// a commit says of itself (message, author) from the repository.
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.VcsCommitMetadata

class CommitDetailsGetter {
  fun getCommitData(commit: CommitId): VcsCommitMetadata? {
    val out = Git.run(commit.root, "show", "-s", "--format=%an%x00%B", commit.hash)
    if (out.isEmpty()) return null
    return VcsCommitMetadata(commit, out.substringAfter('\u0000').trimEnd(), out.substringBefore('\u0000'))
  }
}
