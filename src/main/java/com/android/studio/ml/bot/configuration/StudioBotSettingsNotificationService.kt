package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription

/** Tells listeners that the assistant's settings changed, for all projects or for one. */
@Service(Service.Level.APP)
class StudioBotSettingsNotificationService {
  private val updates = MutableSharedFlow<Project?>(extraBufferCapacity = 16)

  fun notifySettingsUpdated(project: Project? = null) {
    updates.tryEmit(project)
  }

  /** Emits on subscription and on each change that concerns [project] (null: app-wide changes only). */
  fun notificationsFlow(project: Project?): Flow<Unit> =
    updates.onSubscription { emit(null) }.filter { it == null || it == project }.let { flow ->
      kotlinx.coroutines.flow.flow { flow.collect { emit(Unit) } }
    }

  companion object {
    @JvmStatic
    fun getInstance(): StudioBotSettingsNotificationService = com.intellij.openapi.components.service()
  }
}
