/*
 * Declares the extension point for chat model providers and static helpers that work over every
 * registered provider: model lookup in extension-list order, and a cached first-party set behind
 * isProviderClassFirstParty.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.StateFlow

/**
 * A provider that supplies chat models, looked up by [ModelId].
 */
interface ChatModelProvider {
  companion object {
    val EP_NAME = ExtensionPointName.create<ChatModelProvider>("com.android.sml.chatModelProvider")
    val allProviders: List<ChatModelProvider>
      get() = EP_NAME.extensionList

    /**
     * The first non-null result in extension-list order wins, so the earlier provider shadows
     * later ones for a shared ModelId. Null means no provider matched.
     */
    fun getModel(modelId: ModelId): Model? {
      for (provider in allProviders) {
        val model = provider.getModel(modelId)
        if (model != null) {
          return model
        }
      }
      return null
    }

    /**
     * Under PUBLICATION, racing threads may each compute the set but only one result is kept.
     * After that, providers registered later are not reflected.
     */
    private val firstPartyChatModelProviders: Set<String> by
      lazy(LazyThreadSafetyMode.PUBLICATION) { getFirstPartyChatModelProviders(allProviders) }

    /**
     * Entries are each first-party provider's name plus, for those that are also ModelProvider,
     * the providerClass of their model's config. buildSet drops duplicates, so a name equal to its
     * providerClass adds one entry.
     */
    fun getFirstPartyChatModelProviders(modelProviders: List<ChatModelProvider>): Set<String> {
      return buildSet {
        addAll(modelProviders.filterIsInstance<FirstPartyChatModelProvider>().map { it.name })
        addAll(
          modelProviders
            .filterIsInstance<FirstPartyChatModelProvider>()
            .filterIsInstance<ModelProvider>()
            .map { modelProvider -> modelProvider.model.config().providerClass }
        )
      }
    }

    /**
     * Determine if a providerClass (i.e. from [ModelConfig#providerClass]) is a first party
     * provider or not
     */
    fun isProviderClassFirstParty(providerClass: String): Boolean =
      firstPartyChatModelProviders.contains(providerClass)
  }

  val name: String

  val v1State: StateFlow<ChatModelProviderState>

  fun getModel(modelId: ModelId): Model?
}
