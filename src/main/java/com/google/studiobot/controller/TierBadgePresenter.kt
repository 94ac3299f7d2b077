/*
 * Defines the extension point for the tier badge: a presenter turns the selected model into badge
 * state and handles upgrade clicks.
 */
package com.google.studiobot.controller

import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.TierBadgeUiState
import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Tells the user's tier for the selected model, and opens the upgrade page. */
interface TierBadgePresenter {
  /**
   * The badge state follows selectedModel; the scope is handed to the implementation.
   */
  fun state(scope: CoroutineScope, selectedModel: StateFlow<ModelApi?>): Flow<TierBadgeUiState>

  fun onUpgradeClick(url: String)

  companion object {
    val EP_NAME = ExtensionPointName.create<TierBadgePresenter>("com.google.studiobot.tierBadgePresenter")

    // Returns null when no extension is registered; with several registered, the first in the
    // extension list is returned.
    fun firstOrNull(): TierBadgePresenter? = EP_NAME.extensionList.firstOrNull()
  }
}
