package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** Sends the selected code to the chat, asking for an explanation. */
class ExplainCodeAction : EditorChatAction() {
  override fun isSupportedLanguage(project: Project, language: MimeType): Boolean = true

  override fun getQueryPrefix(project: Project, language: MimeType): String = "Explain the following code:"
}
