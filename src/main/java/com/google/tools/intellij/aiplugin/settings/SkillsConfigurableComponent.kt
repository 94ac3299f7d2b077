/*
 * Contributes one non-collapsible Skills section to the settings, holding a checkbox bound to the
 * pre-bundled skills setting in SkillsSettings. The section is shown only on the Studio Bot
 * settings when the skills V2 flag is on. setupUi builds its row, and showUi and hideUi toggle
 * that row afterwards.
 */
package com.google.tools.intellij.aiplugin.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.Invoker
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

/** Add the contributed component for Settings. */
@StabilityInferred(parameters = 1)
class SkillsConfigurableComponent : ConfigurableContributor {

  /** Return the components that this class contributes to the settings. */
  override fun getContributionComponents(
    project: Project
  ): List<ConfigurableContributorComponent> = listOf(SectionComponent())

  /** A contributed section holding the pre-bundled skills toggle. */
  private class SectionComponent : SectionConfigurableContributorComponent {
    // Null until setupUi runs, so showUi and hideUi do nothing before the row exists.
    private var row: Row? = null

    override val title = SmlBundle.message("ai.plugin.settings.skills")

    override val isCollapsible = false

    override fun isVisible(invoker: Invoker): Boolean {
      return super.isVisible(invoker) &&
        StudioBotFlags.getInstance().isSkillsV2Enabled &&
        invoker == Invoker.STUDIO_BOT_SETTINGS
    }

    override fun setupUi(builder: Panel) {
      row =
        builder.row(null) {
          // The getter reads the current value of enablePreBundledSkills, and applying the
          // checkbox stores the new state through setEnablePreBundledSkills.
          checkBox(SmlBundle.message("ai.plugin.settings.skills.enable.title"))
            .comment(SmlBundle.message("ai.plugin.settings.skills.enable.message"), -1)
            .bindSelected(
              { SkillsSettings.getInstance().enablePreBundledSkills.value },
              { SkillsSettings.getInstance().setEnablePreBundledSkills(it) },
            )
        }
    }

    override fun showUi() {
      // Rechecks the flag, so the row stays hidden when skills V2 is off even after the section
      // was set up.
      row?.visible(StudioBotFlags.getInstance().isSkillsV2Enabled)
    }

    override fun hideUi() {
      row?.visible(false)
    }

    // Left empty because the checkbox state comes from its binding.
    override fun update() {}
  }
}
