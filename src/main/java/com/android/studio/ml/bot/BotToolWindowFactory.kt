package com.android.studio.ml.bot

import com.android.studio.ml.bot.action.ShowRecentChatsAction
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.google.studiobot.container.trajectory.TrajectoryPanel
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel
import org.jetbrains.jewel.bridge.JewelComposePanel

/**
 * Fills the assistant's tool window "StudioBot" (the id BotToolWindowServiceImpl, the V2 timeline
 * controller and the got-it tooltips look up), registered in plugin.xml.
 */
class BotToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // The V1 chat (ComposeChatToolWindowScreenMachine's onboarding, then the timeline) unless the V2 UI is
    // on; with StudioBotFlags.isV2UiEnabled, the trajectory UI.
    val panel = JPanel(BorderLayout())
    if (!StudioBotFlags.getInstance().isV2UiEnabled) {
      val controller = ComposeChatToolWindowController.getInstance(project)
      panel.add(JewelComposePanel { controller.Content() }, BorderLayout.CENTER)
      // The title's action shows the recent chats of the mode shown in a popup.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      Disposer.register(toolWindow.disposable) { scope.cancel() }
      toolWindow.setTitleActions(listOf(ShowRecentChatsAction(toolWindow, scope)))
    } else {
      panel.add(TrajectoryPanel(project, toolWindow.disposable), BorderLayout.CENTER)
    }
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
  }
}
