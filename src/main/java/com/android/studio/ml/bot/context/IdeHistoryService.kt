package com.android.studio.ml.bot.context

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Collects the IDE events of a project since the agent last looked, in order. */
@Service(Service.Level.PROJECT)
class IdeHistoryService(private val project: Project) {
  private val events = mutableListOf<Pair<Long, IdeEvent>>()

  @Synchronized
  fun addEvent(event: IdeEvent) {
    events += System.currentTimeMillis() to event
  }

  /** The events collected so far, oldest first; they are then forgotten. */
  @Synchronized
  fun takeEvents(): List<IdeEvent> = events.map { it.second }.also { events.clear() }

  companion object {
    @JvmStatic fun getInstance(project: Project): IdeHistoryService = project.getService(IdeHistoryService::class.java)
  }
}
