package com.google.tools.intellij.aiplugin.completion

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Starts next-edit suggestions ([SuggestionManager]) when a project opens. */
class NextEditStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    SuggestionManager.getInstance(project).start()
  }
}
