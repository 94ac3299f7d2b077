// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitWorkflowHandler and
// AmendCommitHandler: what runs a commit, and whether it amends the last one.
package com.intellij.vcs.commit

interface CommitWorkflowHandler {
  val amendCommitHandler: AmendCommitHandler
}

interface AmendCommitHandler {
  val isAmendCommitModeSupported: Boolean
  var isAmendCommitMode: Boolean
}
