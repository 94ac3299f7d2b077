package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Starts reporting the assistant's configuration once a project opens. */
internal class StudioBotConfigurationReporterActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    service<StudioBotConfigurationReporter>().startIfNeeded()
  }
}
