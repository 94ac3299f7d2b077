package com.android.studio.ml.bot.action

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.getCurrentSelectedResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.ToolWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The chat tool window's title action that shows the recent chats of the mode shown in a popup. */
class ShowRecentChatsAction(val toolWindow: ToolWindow, val scope: CoroutineScope) :
  DumbAwareAction("Show Recent Chats", "Shows the recent chats to open or delete one", null) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: toolWindow.project
    scope.launch { showRecentChatsPopup(project, e) }
  }
}

/** Does what the user chose in the recent-chats popup on the timeline of the mode shown. */
internal suspend fun handleChatSession(action: ShowRecentChatsAction, chatSessionAction: ChatSessionAction) {
  val mode = withContext(Dispatchers.EDT) { action.toolWindow.getCurrentSelectedResponseMode() } ?: ResponseMode.Chat
  val timeline = ComposeTimelineController.getInstance(action.toolWindow.project, mode) as? ComposeTimelineControllerImpl ?: return
  withContext(Dispatchers.EDT) { timeline.onChatSessionAction(chatSessionAction) }
}
