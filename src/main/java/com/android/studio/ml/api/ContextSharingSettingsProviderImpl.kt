package com.android.studio.ml.api

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.intellij.openapi.project.Project

/**
 * Context sharing as the user set it in the assistant's settings (always, never, or per project);
 * without a project nothing is shared.
 */
class ContextSharingSettingsProviderImpl : ContextSharingSettingsProvider {
  override fun isContextSharingAllowed(project: Project?): Boolean =
    project != null && StudioBotAppSettings.getInstance().isContextSharingEnabled(project)
}
