// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.VcsDataKeys (the called keys).
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.vcs.commit.CommitWorkflowHandler
import com.intellij.vcs.commit.CommitWorkflowUi

object VcsDataKeys {
  @JvmField val COMMIT_WORKFLOW_UI: DataKey<CommitWorkflowUi> = DataKey.create("Vcs.CommitWorkflowUi")
  @JvmField val COMMIT_WORKFLOW_HANDLER: DataKey<CommitWorkflowHandler> = DataKey.create("Vcs.CommitWorkflowHandler")
}
