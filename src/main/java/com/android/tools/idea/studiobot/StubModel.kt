package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The model in place while no model provider is onboarded: every request fails. */
class StubModel : Model {
  override fun config(): ModelConfig =
    ModelConfig(id = null, providerClass = PROVIDER_CLASS, displayName = "No model")

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    throw IllegalStateException("No model is available: finish onboarding a model provider first.")
  }

  companion object {
    const val PROVIDER_CLASS = "stub"
  }
}
