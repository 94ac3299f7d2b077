/*
 * Adds a collapsible settings section with one checkbox for sharing usage data, shown only on the
 * settings page that fits the host IDE. The checkbox reads and stores the opt-in through
 * UsageTrackingManagementService, and is disabled when UsageTrackerService reports that telemetry
 * is admin-blocked. setupUi must run before showUi or hideUi, because both toggle the row it
 * stores.
 */
package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor.Invoker
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

class UsageTrackingConfigurableComponent : SectionConfigurableContributorComponent {
  /**
   * Being lateinit, reading this before setupUi throws.
   */
  private lateinit var row: Row

  override val title: String = SmlIjBundle.message("ai.plugin.settings.usage.tracking")

  override val isCollapsible: Boolean = true

  override fun isVisible(invoker: Invoker): Boolean {
    // On top of the parent's check, the section appears in Android Studio only from the model
    // provider page, and elsewhere only from the Studio Bot page.
    return super.isVisible(invoker) &&
      (invoker == Invoker.MODEL_PROVIDER_SETTINGS && PluginInfoUtil.isRunningInAndroidStudio() ||
        invoker == Invoker.STUDIO_BOT_SETTINGS && !PluginInfoUtil.isRunningInAndroidStudio())
  }

  override fun setupUi(builder: Panel) {
    row = builder.row {
      // While telemetry is admin-blocked, the comment explains the block and the getter reports
      // unchecked even if an opt-in is stored.
      checkBox(SmlIjBundle.message("ai.plugin.settings.sharing.usage.data"))
        .comment(if (UsageTrackerService.getInstance().isAdminTelemetryBlocked)
                   SmlIjBundle.message("ai.plugin.settings.usage.tracking.blocked")
                 else
                   SmlIjBundle.message("ai.plugin.settings.google.privacy.policy") + showAdditionalPrivacyNotice(),
                 -1) {
          // Links clicked in the comment text go to UserTierService.
          service<UserTierService>().handlePrivacyNoticeHyperlink(it)
        }
        .bindSelected({ !UsageTrackerService.getInstance().isAdminTelemetryBlocked && UsageTrackingManagementService.getInstance().hasUserOptedIn() },
                      { UsageTrackingManagementService.getInstance().setTrackingPreference(it) })
        .enabled(!UsageTrackerService.getInstance().isAdminTelemetryBlocked)
    }
  }

  override fun showUi() {
    row.visible(true)
  }

  override fun hideUi() {
    row.visible(false)
  }

  // Returns the tier-specific privacy notice text when the current user tier asks for one, otherwise an empty string.
  private fun showAdditionalPrivacyNotice(): String {
    // With the tier-aware onboarding flag off, no tier notice is appended.
    if (!service<FeatureFlagsService>().tierAwareOnboardingEnabled()) {
      return ""
    }

    // Only a Ready state carries a tier, so any other state gives no notice.
    val userTierState = service<UserTierService>().currentState.value
    if (userTierState is UserTierService.State.Ready) {
      // Comparing with true makes a null showNotice count as false.
      if (userTierState.currentUserTier.privacyNotice.showNotice == true) {
        return SmlIjBundle.message("ai.plugin.settings.google.privacy.policy.userTier", userTierState.currentUserTier.name,
                                   "aiplugin://showPrivacyNotice")
      }
      else {
        return ""
      }
    }
    else {
      return ""
    }
  }
}
