package com.android.tools.idea.studiobot

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** The assistant as IDE features see it: whether it can be used, its chat, its model, exclusions. */
interface StudioBot {
  /** Whether the assistant can answer now (signed in, a model ready). */
  fun isAvailable(): Boolean

  /** Whether the user lets code of [project] be sent as context. */
  fun isContextAllowed(project: Project): Boolean

  fun chat(project: Project): ChatService

  fun aiExcludeService(project: Project): AiExcludeService

  fun model(project: Project): Model

  /** The longest query the chat takes. */
  val MAX_QUERY_CHARS: Int

  companion object {
    @JvmStatic fun getInstance(): StudioBot = ApplicationManager.getApplication().getService(StudioBot::class.java)
  }
}
