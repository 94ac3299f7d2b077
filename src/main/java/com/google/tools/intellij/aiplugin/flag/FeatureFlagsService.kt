package com.google.tools.intellij.aiplugin.flag

import com.google.tools.intellij.aiplugin.experimentation.ExperimentFlag
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The plug-in's feature switches, from the experiment flags. */
@Service(Service.Level.APP)
class FeatureFlagsService {
  private val flags get() = service<ExperimentationFlagsService>()

  /** Whether onboarding follows the user's tier (free tier without a cloud project, enterprise with one). */
  fun tierAwareOnboardingEnabled(): Boolean = flags.getValue(enableTierAwareOnboarding)

  fun customSlashCommandsEnabled(): Boolean = flags.getValue(enableCustomSlashCommands)

  /** Whether the onboarding tells why the free tier is not available to the user. */
  fun freeTierIneligibilityReasonEnabled(): Boolean = flags.getValue(enableFreeTierIneligibilityReason)

  val isChatSnippetContextEnabled: Boolean
    get() = flags.getValue(enableChatSnippetContext)

  val isFinishChangesEnabled: Boolean
    get() = flags.getValue(enableFinishChanges)

  companion object {
    val enableFreeTier = ExperimentFlag("enableFreeTier", true)
    val enableIntentAwareM1 = ExperimentFlag("enableIntentAwareM1", false)
    val enableTierAwareOnboarding = ExperimentFlag("enableTierAwareOnboarding", true)
    val enableCustomSlashCommands = ExperimentFlag("enableCustomSlashCommands", true)
    val enableFreeTierIneligibilityReason = ExperimentFlag("enableFreeTierIneligibilityReason", true)
    val enableChatSnippetContext = ExperimentFlag("enableChatSnippetContext", true)
    val enableFinishChanges = ExperimentFlag("enableFinishChanges", true)

    @JvmStatic fun getInstance(): FeatureFlagsService = service()
  }
}
