// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.VcsLogData: the project's log.
package com.intellij.vcs.log.data

class VcsLogData(val storage: VcsLogStorage, val commitDetailsGetter: CommitDetailsGetter)
