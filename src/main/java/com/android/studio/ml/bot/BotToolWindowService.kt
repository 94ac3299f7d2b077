package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.tools.idea.studiobot.GenerationConfig
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Job

/** Sends queries to the assistant's tool window. */
interface BotToolWindowService {
  /**
   * Submits [query] as if the user typed it, showing [displayText] in the chat. The job ends when
   * the conversation turn ends.
   */
  fun sendUserQuery(
    query: String,
    displayText: String,
    config: GenerationConfig?,
    attachments: List<Attachment> = emptyList(),
  ): Job

  companion object {
    fun getInstance(project: Project): BotToolWindowService = project.getService(BotToolWindowService::class.java)
  }
}
