package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow

/** A model that the assistant can talk to. */
interface Model {
  fun config(): ModelConfig

  /** Sends [prompt] to the model; the flow emits the reply piece by piece. */
  fun generateContent(prompt: Prompt, config: GenerationConfig = GenerationConfig()): Flow<Content>
}
