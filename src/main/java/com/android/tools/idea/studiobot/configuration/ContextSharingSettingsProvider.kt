package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/**
 * Tells whether the user allows sending project files to the model as context. The plug-in's
 * settings implement it as an application service; while none is registered, nothing is allowed.
 */
interface ContextSharingSettingsProvider {
  fun isContextSharingAllowed(project: Project?): Boolean

  companion object {
    fun isContextSharingAllowed(project: Project?): Boolean =
      ApplicationManager.getApplication()
        .getService(ContextSharingSettingsProvider::class.java)
        ?.isContextSharingAllowed(project) ?: false
  }
}
