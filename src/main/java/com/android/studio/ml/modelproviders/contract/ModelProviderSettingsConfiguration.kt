package com.android.studio.ml.modelproviders.contract

import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

/** The settings of one kind of model provider on the model providers settings page. */
interface ModelProviderSettingsConfiguration {
  val supportedProviderType: ProviderType

  fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): ModelProviderInfoConfiguration

  /** Fills in what loaded settings lack (migrations, keys) before the page shows them. */
  fun loadDefaultSettings(providerDetails: MutableList<ProviderDetails>)

  /** Saves what this kind keeps outside the provider list (such as keys) before the list is saved. */
  fun saveSettings(providerDetails: List<ProviderDetails>)

  suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>>

  fun getIcon(): Icon

  fun doDataValidations(providers: List<ProviderDetails>): ValidationDetails

  fun canHandleProviderSettingsTag(tagName: String): Class<out ProviderSettings>?

  fun shouldRefreshModels(providerDetails: ProviderDetails): Boolean

  companion object {
    val EP_NAME =
      ExtensionPointName.create<ModelProviderSettingsConfiguration>("com.android.sml.modelProviderSettingsConfiguration")
  }
}
