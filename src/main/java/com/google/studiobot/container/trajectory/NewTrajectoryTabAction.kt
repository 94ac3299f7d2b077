package com.google.studiobot.container.trajectory

import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager

/** Opens the conversation of the event's data context in an editor tab of its own (a [TrajectoryVirtualFile]). */
class NewTrajectoryTabAction : AnAction("New Agent Tab") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val conversationId = e.getData(TrajectoryDataKeys.OpenTab.CONVERSATION_ID_KEY) ?: return
    FileEditorManager.getInstance(project).openFile(TrajectoryVirtualFile.forConversation(conversationId), true)
  }
}
