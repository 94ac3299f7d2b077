// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitWorkflowUi: a commit dialog
// (or tool window): its message field and the changes the user chose to commit.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.changes.Change

interface CommitWorkflowUi {
  val commitMessageUi: CommitMessageUi

  /** The changes ticked for the commit. */
  fun getIncludedChanges(): List<Change>

  /** All changes the dialog lists. */
  fun getDisplayedChanges(): List<Change>
}
