/*
 * Adds a checkbox to the settings panel that reads and writes the next edit predictions setting in
 * AiPluginSettingsProvider. Visibility is checked first, then setupUi builds the row, and showUi
 * or hideUi toggle it afterwards. showUi re-reads the experimentation flag, so the row stays
 * hidden when the flag is off.
 */
package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor.Invoker
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.SmlBundle
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.components.service
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

/**
 * A contributed component for toggling next edit predictions.
 *
 * This component will only be visible when the intent-aware M1 flag is enabled.
 */
internal class NextEditConfigurableComponent : MainConfigurableContributorComponent {
  override val groupId = SmlBundle.message("sml.studiobot.settings.codeCompletion.group")

  /**
   * Assigned only in setupUi; calling showUi or hideUi before it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var nextEditConfigurationRow: Row

  override fun isVisible(invoker: Invoker): Boolean {
    if (!super.isVisible(invoker)) return false

    val isFeatureFlagEnabled =
      service<ExperimentationFlagsService>().getValue(FeatureFlagsService.enableIntentAwareM1)

    // Both the flag and the Studio Bot settings invoker are required, so other invokers such as
    // the model provider settings never show it.
    return isFeatureFlagEnabled && invoker == Invoker.STUDIO_BOT_SETTINGS
  }

  override fun setupUi(builder: Panel) {
    nextEditConfigurationRow =
      builder.row(null) {
        // Through bindSelected the checkbox takes the stored value on reset and writes it back on
        // apply.
        checkBox(SmlIjBundle.message("ai.plugin.settings.next.edit.enable.title"))
          .comment(SmlIjBundle.message("ai.plugin.settings.next.edit.enable.message"), -1)
          .bindSelected(
            { AiPluginSettingsProvider.getInstance().enableNextEditPredictions },
            { AiPluginSettingsProvider.getInstance().enableNextEditPredictions = it }
          )
      }
  }

  override fun showUi() {
    nextEditConfigurationRow.visible(
      service<ExperimentationFlagsService>().getValue(FeatureFlagsService.enableIntentAwareM1)
    )
  }

  override fun hideUi() {
    nextEditConfigurationRow.visible(false)
  }
}
