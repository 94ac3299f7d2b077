/*
 * Reacts to a chat model change, given as a previous/current pair, by installing the current
 * model's branding provider on the controller and telling the controller whether the default
 * branding's type changed.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.tools.idea.studiobot.Model

internal class ChatBrandingChangeHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (Pair<Model?, Model?>) -> Unit {
  override suspend fun invoke(pair: Pair<Model?, Model?>) {
    val (prevChatModel, currChatModel) = pair
    val prevBrandingProvider =
      controller.brandingProviderFactory.chatBrandingProvider(prevChatModel?.config())
    val currBrandingProvider =
      controller.brandingProviderFactory.chatBrandingProvider(currChatModel?.config())

    // Only the runtime classes are compared, so two providers whose default brandings share a
    // class count as no change.
    val isProductBrandingProviderChanging =
      (prevBrandingProvider.defaultBranding::class != currBrandingProvider.defaultBranding::class)

    controller.brandingProvider.value = currBrandingProvider
    controller.updateCurrentStateWithBrandingProvider(
      controller.brandingProvider.value,
      isProductBrandingProviderChanging,
    )
  }
}
