package com.android.studio.ml.backends.local

import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.openai.client.OpenAIClientAsync

/** A model [id] on a local server, asked through the server's OpenAI-compatible API [api]. */
class LocalChatModel(api: OpenAIClientAsync, id: String, config: ModelConfig) : Model by OpenAiChatImpl(config, id, { api })
