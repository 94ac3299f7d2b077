/*
 * Sends a prompt library action's template to the chat, choosing the path by whether the project
 * allows context: with permission the full prompt is built and sent, otherwise a query text is
 * built and only staged.
 */
package com.android.studio.ml.templates

import com.android.studio.ml.ChatBotEvent
import com.android.tools.idea.studiobot.ChatService
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal suspend fun PromptLibraryAction.sendPromptQuery(
  project: Project,
  editor: Editor?,
  virtualFile: VirtualFile?,
  mimeType: String,
) {
  val studioBot = StudioBot.getInstance()
  // The same context, with null as its last argument, feeds both branches, so each branch expands
  // the same template.
  val promptContext = PromptBuildingContext(project, editor, virtualFile, mimeType, null)
  if (studioBot.isContextAllowed(project)) {
    val finalPrompt = PromptTemplateMacros.buildPrompt(promptTemplate, promptContext)
    studioBot.chat(project).sendChatQuery(finalPrompt, ChatBotEvent.EntryPoint.OTHER)
  } else {
    // Without context permission the query is only staged for the user to review.
    val displayText = PromptTemplateMacros.buildQuery(promptTemplate, promptContext)
    studioBot.chat(project).stageChatQuery(displayText, ChatBotEvent.EntryPoint.OTHER)
  }
}
