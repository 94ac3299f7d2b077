package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName

/** Adds sections to the assistant's settings page. */
interface ConfigurableContributor {
  companion object {
    val EP_NAME = ExtensionPointName.create<ConfigurableContributor>("com.android.sml.configurableContributor")

    fun getContributors(): List<ConfigurableContributor> = EP_NAME.extensionList
  }
}
