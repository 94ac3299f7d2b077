package com.android.studio.ml.bot

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Fills the assistant's tool window "StudioBot" (the id BotToolWindowServiceImpl, the V2 timeline
 * controller and the got-it tooltips look up), registered in plugin.xml.
 */
class BotToolWindowFactory : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // The chat UI goes in here as its files come into the build: ComposeChatToolWindowScreenMachine
    // for the V1 UI, the trajectory UI when StudioBotFlags.isV2UiEnabled.
    val panel = JPanel(BorderLayout())
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(panel, null, false))
  }
}
