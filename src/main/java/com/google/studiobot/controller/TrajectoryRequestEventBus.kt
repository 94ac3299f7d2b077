package com.google.studiobot.controller

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Carries [TrajectoryRequestEvent]s to the project's tool window trajectory view: an editor tab's
 * view (collecting in a scope named [TAB_PREFIX]...) gets none, so each request is handled once.
 */
@Service(Service.Level.PROJECT)
class TrajectoryRequestEventBus {
  private val events = MutableSharedFlow<TrajectoryRequestEvent>(extraBufferCapacity = 64)

  val requests: Flow<TrajectoryRequestEvent> = flow {
    if (currentCoroutineContext()[CoroutineName]?.name?.startsWith(TAB_PREFIX) != true) emitAll(events)
  }

  fun post(event: TrajectoryRequestEvent) {
    events.tryEmit(event)
  }

  companion object {
    const val TAB_PREFIX = "TAB_"

    fun getInstance(project: Project): TrajectoryRequestEventBus = project.getService(TrajectoryRequestEventBus::class.java)
  }
}
