// Stand-in for the IntelliJ Platform's com.intellij.history.LocalHistory: named actions and labels
// over the file snapshots that com.intellij.history.integration.LocalHistoryImpl keeps.
package com.intellij.history

import com.intellij.history.integration.LocalHistoryImpl
import com.intellij.openapi.project.Project

abstract class LocalHistory {
  abstract fun startAction(name: String?, activityId: ActivityId?): LocalHistoryAction

  fun startAction(name: String?): LocalHistoryAction = startAction(name, null)

  abstract fun putSystemLabel(project: Project?, name: String): Label

  abstract fun putUserLabel(project: Project?, name: String): Label

  companion object {
    @JvmStatic fun getInstance(): LocalHistory = LocalHistoryImpl.getInstanceImpl()
  }
}

interface LocalHistoryAction {
  fun finish()
}

/** A named point in the history; [revert] brings the files under [file] back to what they held at it. */
interface Label {
  fun revert(project: Project, file: com.intellij.openapi.vfs.VirtualFile)
}
