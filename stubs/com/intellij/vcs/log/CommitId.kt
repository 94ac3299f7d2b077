// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.CommitId: a commit by hash, in the
// repository at [root].
package com.intellij.vcs.log

import java.io.File

data class CommitId(val hash: String, val root: File)
