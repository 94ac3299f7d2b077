package com.android.studio.ml.bot.history

import com.intellij.history.LocalHistory
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.util.UUID

/** Puts the assistant's labels into the IDE's local history, so its changes can be rolled back to them. */
@Service(Service.Level.PROJECT)
class BotLocalHistoryService(private val project: Project) {
  /** Puts a new system label and returns its name. */
  fun createSystemLabel(): String {
    val name = "Gemini: ${UUID.randomUUID()}"
    LocalHistory.getInstance().putSystemLabel(project, name)
    return name
  }

  companion object {
    fun getInstance(project: Project): BotLocalHistoryService = project.getService(BotLocalHistoryService::class.java)
  }
}
