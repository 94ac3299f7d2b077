package com.android.studio.ml.modelproviders.providerinfo

import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.ui.dsl.builder.Panel

/** The part of the model providers settings page that shows one kind of provider. */
abstract class ModelProviderInfoConfiguration(val providerType: ProviderType) {
  /** Adds this part's rows to the page. */
  abstract fun setupUi(builder: Panel)

  /** Shows the provider now selected on the page. */
  open fun update() {}

  fun canHandleProviderType(type: ProviderType): Boolean = type == providerType
}
