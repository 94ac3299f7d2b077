package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Carries [TrajectoryRequestEvent]s to the project's trajectory windows. */
@Service(Service.Level.PROJECT)
class TrajectoryRequestEventBus {
  private val events = MutableSharedFlow<TrajectoryRequestEvent>(extraBufferCapacity = 64)

  val requests: SharedFlow<TrajectoryRequestEvent> = events

  fun post(event: TrajectoryRequestEvent) {
    events.tryEmit(event)
  }

  companion object {
    fun getInstance(project: Project): TrajectoryRequestEventBus = project.getService(TrajectoryRequestEventBus::class.java)
  }
}
