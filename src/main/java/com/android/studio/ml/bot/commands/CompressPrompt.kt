/*
 * Builds a prompt from this environment's history and the given session, passing empty text, null
 * and an empty list for the remaining inputs.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.bot.ChatPromptMaker
import com.android.studio.ml.bot.history.Session
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.project.Project

internal suspend fun Environment.compressPrompt(project: Project, session: Session): Prompt {
  return ChatPromptMaker.makePrompt(
    project,
    "",
    this.history,
    null,
    emptyList(),
    session
  )
}
