/*
 * Tells what a chat model provider can offer right now. Only Available carries model configs. The
 * companion's invoke returns Unavailable for an empty list, so any Available built through it has
 * at least one config.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.tools.idea.studiobot.ModelConfig
import com.intellij.openapi.project.Project

/** What a [ChatModelProvider] offers now. */
sealed class ChatModelProviderState {
  object Unavailable : ChatModelProviderState()

  class Available(val configs: List<ModelConfig>) : ChatModelProviderState()

  class OnboardingRequired(val onboarder: ModelOnboarder, val label: String) : ChatModelProviderState()

  /**
   * The label names the set-up step; onClick runs it for the project it is given.
   */
  class SetUpRequired(val label: String, val onClick: (Project) -> Unit) : ChatModelProviderState()

  class SignInRequired(val label: String) : ChatModelProviderState()

  companion object {
    /** Available with [configs], or Unavailable when there are none. */
    operator fun invoke(configs: List<ModelConfig>): ChatModelProviderState =
      if (configs.isEmpty()) Unavailable else Available(configs)
  }
}
