/*
 * Supplies the free-form transform: the balloon's title and placeholder come from bundle messages,
 * the work runs on the IO dispatcher with the shared diff launcher, and custom transformation is
 * the one feature it requires of the provider.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.diff.BotDiffLauncher
import kotlinx.coroutines.Dispatchers

/** Transforms the selected code as the instruction typed into the balloon says. */
class CustomTransformAction : ContextualBalloonTransformAction(Dispatchers.IO, BotDiffLauncher.INSTANCE, SmlBundle) {
  override val balloonTitle: String
    get() = SmlBundle.message("sml.studiobot.ask.transform.dialog.title")

  override val balloonPlaceholderText: String
    get() = SmlBundle.message("sml.studiobot.ask.transform.dialog.placeholder")

  override fun getRequiredFeatures(): Set<TransformService.Feature> = setOf(TransformService.Feature.CUSTOM_TRANSFORMATION)
}
