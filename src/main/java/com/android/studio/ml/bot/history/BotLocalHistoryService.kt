package com.android.studio.ml.bot.history

import com.intellij.history.Label
import com.intellij.history.LocalHistory
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.changes.ChangeVisitor
import com.intellij.history.integration.LocalHistoryImpl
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

  /** The label of that name put into the local history, or null when there is none. */
  fun findLabel(name: String): Label? {
    val history = LocalHistoryImpl.getInstanceImpl()
    var found: ChangeSet? = null
    history.facade?.accept(
      object : ChangeVisitor() {
        override fun begin(changeSet: ChangeSet) {
          if (changeSet.label == name) {
            found = changeSet
            stop()
          }
        }
      }
    )
    return found?.let { history.labelOf(it) }
  }

  companion object {
    fun getInstance(project: Project): BotLocalHistoryService = project.getService(BotLocalHistoryService::class.java)
  }
}
