package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings.ProjectContextSharing
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import icons.SmlIcons

/**
 * This [ProjectActivity] checks whether we need to notify user that they need to make a decision
 * about codebase sharing for each newly opened project. This implies:
 * <ul>
 *   <li>We are not in unit test mode</li>
 *   <li>The V2 UI/onboarding is not enabled</li>
 *   <li>Onboarding has been completed</li>
 *   <li>I still have "ask me about each project" option in code sharing settings</li>
 *   <li>I still have "Unknown" option in code sharing settings for the current project</li>
 * </ul>
 */
class NotifyUserToShareContextActivity : ProjectActivity {
  private val logger = Logger.getInstance(NotifyUserToShareContextActivity::class.java)

  /**
   * Runs once for each project as it opens.
   */
  override suspend fun execute(project: Project) {
    logger.debug("Checking the need to prompt about context sharing for ${project.name}")
    showNotificationIfNecessary(project)
  }

  /**
   * Each check returns early and logs its reason. The prompt appears only if every check passes.
   */
  private fun showNotificationIfNecessary(project: Project) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger.info("Not showing prompt for ${project.name}: in unit test mode")
      return
    }
    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      logger.info("Not showing prompt for ${project.name}: V2 UI/Onboarding is enabled")
      return
    }
    val modelProvider = ModelProvider.activeModelProvider()
    val onboardingStateStore = modelProvider.createOnboardingProvider(project)
    // Any state other than ONBOARDED suppresses the prompt, including onboarding still in
    // progress.
    if (onboardingStateStore.onboardingState.currentState.value != OnboardingState.State.ONBOARDED) {
      // Onboarding screen is shown, so we don't need to notify user
      logger.info("Not showing prompt for ${project.name}: onboarding visible")
      return
    }

    val codeSharing = StudioBotAppSettings.getInstance().contextSharingMode.value
    // AlwaysShare, NeverShare and Unknown all skip the prompt.
    if (codeSharing != ContextSharingMode.AskPerProject) {
      // Only prompt when the user asked to be asked about each project
      logger.info("Not showing prompt for ${project.name}: context sharing mode is $codeSharing")
      return
    }

    val projectSettings = project.service<StudioBotProjectSettings>()
    val projectValue = projectSettings.projectContextSharing.value
    // Only Unknown prompts. After the user answers Yes or No, later openings of this project skip
    // the prompt.
    if (projectValue != ProjectContextSharing.Unknown) {
      // We already have a project-specific code sharing value
      logger.info("Not showing prompt for ${project.name}: project sharing mode is $projectValue")
      return
    }

    logger.info("Showing prompt for ${project.name}...")
    // This id must match a registered notification group.
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Gemini - Select context sharing setting")
      .createNotification(
        SmlBundle.message("sml.studiobot.settings.codeSharing.notification.text"),
        NotificationType.INFORMATION,
      )
      .setImportant(true)
      .setTitle(SmlBundle.message("sml.studiobot.settings.codeSharing.notification.title"))
      .setIcon(SmlIcons.BotToolWindow)
      .addAction(NotificationAction.create(
        SmlBundle.message("sml.studiobot.settings.codeSharing.notification.yes")) { _, notification ->
          // Set this setting so it no longer remains "Unknown"
          projectSettings.setProjectContextSharing(ProjectContextSharing.OptedIn)
          // The setting is stored before the balloon hides. The notification itself is not
          // expired.
          notification.hideBalloon()
        })
      .addAction(NotificationAction.create(
        SmlBundle.message("sml.studiobot.settings.codeSharing.notification.no")) { _, notification ->
          // Set this setting so it no longer remains "Unknown"
          projectSettings.setProjectContextSharing(ProjectContextSharing.OptedOut)
          notification.hideBalloon()
        })
      .addAction(NotificationAction.create(
        SmlBundle.message("sml.studiobot.settings.codeSharing.notification.configure")) { _, notification ->
          // Only the balloon is hidden; the notification itself is not expired
          notification.hideBalloon()
          // The project value stays Unknown here, so the prompt returns the next time the project
          // opens unless the value is set another way.
          ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
        })
      .notify(project)
  }
}
