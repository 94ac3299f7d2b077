/*
 * Adapts a chat Model to PredictionModel: generate wraps the prompt as a single user message,
 * collects the streamed text parts and times the whole call.
 */
package com.google.tools.intellij.aiplugin.completion

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.tools.aiplugin.editor.prediction.PredictionModel
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

/** A chat [model] used to predict next edits: the prompt as one user message, the answer's text. */
class ModelPredictionModel(private val model: Model) : PredictionModel {
  /**
   * Falls back from the config's id to its display name, then to "model" when both are null.
   */
  override val id: String get() = model.config().id ?: model.config().displayName ?: "model"

  override suspend fun generate(prompt: String): PredictionModel.Response {
    val request = PromptBuilderImpl(null).apply { userMessage { text(prompt, emptyList()) } }.build()
    val (text, duration) = measureTimedValue {
      // Non-text content is dropped, and the text parts' markdown is joined with no separator.
      model.generateContent(request).filterIsInstance<Content.TextContent>().toList().joinToString("") { it.markdown }
    }
    return PredictionModel.Response(text, duration.inWholeMilliseconds)
  }
}
