/*
 * Supplies the Gemma entry of the model providers settings: an info panel backed by llama-server,
 * and a fixed model list taken from LocalGemmaModel. Loading defaults rebuilds each Gemma
 * provider's list from the enum, keeping which identifiers were enabled. Fetching models returns
 * that same list, so no server is asked, and nothing extra is saved or validated.
 */
package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderSettings
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * The local Gemma section of the model providers settings: its panel, and the Gemma models as the
 * provider's model list (each enabled by its checkbox in the panel).
 */
class GemmaProviderSettings : ModelProviderSettingsConfiguration {
  override val supportedProviderType = GEMMA_PROVIDER_TYPE

  override fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): GemmaModelProviderInfoPanel = GemmaModelProviderInfoPanel(getCurrentProvider, disposable, InferenceEngineProvider.llamaServer())

  /** Gives each Gemma provider its data and every Gemma model in its list, keeping which are enabled. */
  override fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>) {
    // Identifiers no longer in the enum are dropped and new ones start disabled; for example,
    // stored enabled ids {gemma-4-e2b, old} give a list where only Gemma 4 E2B is enabled.
    providerDetails.filter { it.providerType == GEMMA_PROVIDER_TYPE }.forEach { provider ->
      if (provider.providerData == null) provider.providerData = ProviderData.GemmaProviderData()
      val enabled = provider.modelList.filter { it.enabled }.map { it.identifier }.toSet()
      provider.modelList = models().map { it.copy(enabled = it.identifier in enabled) }
    }
  }

  override fun saveSettings(providerDetails: List<ProviderDetails>) {}

  override suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> = Result.success(models())

  override fun getIcon(): Icon = AllIcons.Nodes.PpWeb

  override fun doDataValidations(providers: List<ProviderDetails>): ValidationDetails = ValidationDetails.NO_ERROR_INSTANCE

  override fun canHandleProviderSettingsTag(tagName: String): Class<out ProviderSettings>? =
    if (tagName == ProviderData.GemmaProviderData::class.simpleName) ProviderData.GemmaProviderData::class.java else null

  /**
   * The list comes from the enum, so no refresh is asked for.
   */
  override fun shouldRefreshModels(providerDetails: ProviderDetails): Boolean = false

  private fun models(): List<ModelDetails> = LocalGemmaModel.entries.map { ModelDetails(it.displayName, it.id, false) }
}
