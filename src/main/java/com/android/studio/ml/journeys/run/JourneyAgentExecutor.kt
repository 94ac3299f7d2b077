package com.android.studio.ml.journeys.run

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/** Runs a journey's actions with the agent (the "Run with agent" button of the journey editor). */
interface JourneyAgentExecutor {
  /** Starts the agent on [actions] (or on the journey file [virtualFile]); [launchApp] deploys the app first. */
  fun execute(project: Project, scope: CoroutineScope, actions: List<String>, virtualFile: VirtualFile?, launchApp: Boolean)

  companion object {
    fun getInstance(): JourneyAgentExecutor =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(JourneyAgentExecutor::class.java)
  }
}
