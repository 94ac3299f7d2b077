package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor
import com.intellij.openapi.project.Project

/** Contributes the code-assist plug-in's settings: the cloud project and the usage-data opt-in. */
class AiPluginConfigurableContributor : ConfigurableContributor {
  override fun getContributionComponents(project: Project): List<ConfigurableContributor.ConfigurableContributorComponent> =
    listOf(GcpProjectSelectionConfigurableComponent(project), UsageTrackingConfigurableComponent())
}
