package com.android.studio.ml

import com.google.tools.intellij.aiplugin.settings.NextEditConfigurableComponent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import kotlinx.coroutines.CoroutineScope

/** Adds sections to the assistant's settings page. */
interface ConfigurableContributor {
  /** The parts this contributor adds to a settings page of [project]. */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent> = emptyList()

  /** As [getContributionComponents], for a page that gives its [coroutineScope] to follow changes. */
  fun getContributionComponents(project: Project, coroutineScope: CoroutineScope?): List<ConfigurableContributorComponent> =
    getContributionComponents(project)

  /** The settings page a component is shown on. */
  enum class Invoker {
    STUDIO_BOT_SETTINGS,
    MODEL_PROVIDER_SETTINGS,
  }

  /** One part of a settings page. */
  interface ConfigurableContributorComponent {
    fun isVisible(invoker: Invoker): Boolean = true

    fun setupUi(builder: Panel)

    fun showUi()

    fun hideUi()

    /** Refreshes the part after the account changed. */
    fun update() {}
  }

  /** A part placed in the page's main area, in the group [groupId] (none: directly in the page). */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent {
    val groupId: String?
  }

  /** A titled section placed after the main area. */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    val title: String

    val isCollapsible: Boolean

    /** Text shown right of the title, if any. */
    fun getTitleRightText(): String? = null
  }

  companion object {
    val EP_NAME = ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor")

    fun getContributors(): List<ConfigurableContributor> = EP_NAME.extensionList

    /** The next-edit prediction parts the settings page shows in its code-completion group. */
    fun getNextEditPredictionComponents(project: Project, coroutineScope: CoroutineScope?): List<ConfigurableContributorComponent> =
      listOf(NextEditConfigurableComponent())
  }
}
