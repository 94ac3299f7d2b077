package com.google.tools.intellij.aiplugin.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ConfigurableContributor.Invoker
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.bot.StudioBotFlags
import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.util.application

/** A component for the Settings page that allows selection of a GCP project. */
@StabilityInferred(parameters = 0)
class GcpProjectSelectionConfigurableComponent(val project: Project) : MainConfigurableContributorComponent {

  /**
   * Both rows stay null until setupUi and remain null when showProjectSetting() is false, so
   * showUi and hideUi then do nothing.
   */
  private var labelRow: Row? = null
  private var browseRow: Row? = null

  override val groupId = null

  /** Text field displaying the currently selected project ID; its button opens the project picker. */
  @VisibleForTesting
  internal val textFieldWithBrowseButton =
    TextFieldWithBrowseButton {
        // After the picker closes, re-read the stored ID so the field shows what is now in
        // settings rather than earlier typed text.
        SelectGcpProjectAction.selectGcpProject(project)
        updateProjectTextField()
      }
      .apply { textField.columns = 40 }

  override fun isVisible(invoker: Invoker) =
    super.isVisible(invoker) &&
      (
        // On the model provider settings, show only in Android Studio with the V2 UI disabled
        (invoker == Invoker.MODEL_PROVIDER_SETTINGS &&
          PluginInfoUtil.isRunningInAndroidStudio() &&
          !StudioBotFlags.getInstance().isV2UiEnabled) ||
          // On the Studio Bot settings, show only if not in Android Studio
          (invoker == Invoker.STUDIO_BOT_SETTINGS && !PluginInfoUtil.isRunningInAndroidStudio()))

  override fun setupUi(builder: Panel) {
    if (showProjectSetting()) {
      labelRow =
        builder.row(SmlIjBundle.message("ai.plugin.settings.cloud.project")) {}
      browseRow =
        builder.row(null) {
          cell(textFieldWithBrowseButton)
            .comment(SmlIjBundle.message("ai.plugin.settings.gcp.project.to.use"), -1)
            .bindText(
              { AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings() ?: "" },
              ::updateSettings,
            )
        }
    }
  }

  override fun showUi() {
    labelRow?.visible(true)
    browseRow?.visible(true)
  }

  override fun hideUi() {
    labelRow?.visible(false)
    browseRow?.visible(false)
  }

  @VisibleForTesting
  internal fun updateProjectTextField() {
    // A missing stored ID is shown as an empty field.
    textFieldWithBrowseButton.text =
      AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings() ?: ""
  }

  /** Update settings when input is entered in text box. */
  private fun updateSettings(projectId: String) {
    // When this yields null, the stored project is left unchanged, even for blank input.
    val cloudProject = cloudProjectFromProjectId(projectId)

    // if the user clears the project from the text box, show notification
    if (projectId.isBlank()) {
      val service = AiPluginNotificationService.getInstance()
      // Deferred with a non-modal state, so the notification runs only once no modal dialog, such
      // as Settings, is open.
      application.invokeLater({ service.notifyProjectSelection() }, ModalityState.nonModal())
    }

    if (cloudProject != null) {
      AiPluginSettingsProvider.getInstance().updateCaicProject(cloudProject)
    }
  }

  /**
   * Determine if the cloud project setting should be shown to the user.
   */
  private fun showProjectSetting(): Boolean {
    // Without tier-aware onboarding the setting is always offered.
    if (!service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
      return true
    }

    // Only a Ready tier whose flag is false or null hides the field; any other state shows it.
    // This is checked once in setupUi, so later tier changes do not add or remove the rows.
    return when (val state = service<UserTierService>().currentState.value) {
      is UserTierService.State.Ready -> state.currentUserTier.userDefinedCloudaicompanionProject ?: false
      else -> true
    }
  }
}
