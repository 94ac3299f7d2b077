/*
 * Adds one settings section that cannot be collapsed and holds a single checkbox for editor diffs.
 * The checkbox is tied to ChangesDrawerSettings through bindSelected: it reads the current
 * enableEditorDiffs value when the panel resets and writes it back through setEnableEditorDiffs
 * when the user applies changes.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import kotlinx.coroutines.CoroutineScope

/** Configurable in settings storing changes drawer configuration */
class ChangesDrawerConfigurable : ConfigurableContributor {

  override fun getContributionComponents(project: Project) =
    listOf<ConfigurableContributor.ConfigurableContributorComponent>(
      SectionComponent()
    )

  /**
   * Hands straight back to ConfigurableContributor's default implementation and does not use the
   * coroutine scope itself.
   */
  override fun getContributionComponents(
    project: Project,
    coroutineScope: CoroutineScope?,
  ): List<ConfigurableContributor.ConfigurableContributorComponent> =
    super.getContributionComponents(project, coroutineScope)

  private class SectionComponent : ConfigurableContributor.SectionConfigurableContributorComponent {
    override val title = SmlBundle.message("ai.plugin.settings.changes")
    override val isCollapsible = false

    // The section is shown for every invoker, with no condition.
    override fun isVisible(invoker: ConfigurableContributor.Invoker) = true

    override fun setupUi(builder: Panel) {
      builder.row {
        checkBox(SmlBundle.message("ai.plugin.settings.changes.diffs.enable.title"))
          // -1: the comment is not wrapped
          .comment(SmlBundle.message("ai.plugin.settings.changes.diffs.enable.message"), maxLineLength = -1)
          .bindSelected(
            { ChangesDrawerSettings.getInstance().enableEditorDiffs.value },
            { ChangesDrawerSettings.getInstance().setEnableEditorDiffs(it) },
          )
      }
    }

    // showUi, hideUi and update do nothing because the checkbox's only state is kept in sync by
    // the bindSelected binding.
    override fun showUi() {}

    override fun hideUi() {}

    override fun update() {}
  }
}
