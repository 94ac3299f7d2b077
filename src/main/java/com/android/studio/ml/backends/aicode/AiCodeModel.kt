/*
 * Streams one chat answer from the code-assist server as chat content. The prompt is encoded into
 * a request, and the endpoint's generation service streams responses. The parts of each response's
 * first candidate become function calls, thoughts or text, in the order they arrive. Token usage
 * is gathered across all responses in one MutableTokenUsageMetadata.
 */
package com.android.studio.ml.backends.aicode

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.studio.ml.bot.history.StructProtoUtil
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The chat model of the code-assist server. Text, thoughts and function calls stream as the
 * server sends them; each carries the server's response id for feedback.
 */
class AiCodeModel(
  private val endpoint: () -> AiCodeEndpoint,
  private val sessionIdProvider: () -> String,
  private val configProvider: () -> ModelConfig,
  private val experience: AiCodeExperience = AiCodeExperience.CHAT,
) : Model {
  override fun config(): ModelConfig = configProvider()

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val request = AiCodeTypeEncoder.encode(prompt, config, experience, sessionIdProvider = sessionIdProvider)
    val usage = MutableTokenUsageMetadata()
    endpoint().generationService.streamGenerateContent(request).collect { response ->
      response.usageMetadata?.let { usage.update(it.promptTokenCount, it.candidatesTokenCount, it.totalTokenCount) }
      // Each emitted item carries the id of the response it came from, for feedback, together with
      // the token usage metadata.
      val metadata = mapOf(AiCodeMetadata.KEY to AiCodeMetadata(response.responseId), usage.toMetadataPair())
      response.candidates.firstOrNull()?.content?.parts?.forEach { part ->
        val signature = ThoughtSignature.fromProto(part.thoughtSignature)
        val call = part.functionCall
        val text = part.text
        // A function call wins over text in the same part. Text counts as a thought only when
        // thought is exactly true, because the field may be null. Parts with neither a call nor
        // text are dropped.
        when {
          call != null -> {
            @Suppress("UNCHECKED_CAST")
            val args = StructProtoUtil.from(call.args.toJson()) as Map<String, Any?>
            emit(Content.FunctionCall(call.name, args, metadata = metadata, thoughtSignature = signature))
          }
          text != null && part.thought == true -> emit(Content.Thought(text, signature, metadata = metadata))
          text != null -> emit(Content.TextContent(text, thoughtSignature = signature, metadata = metadata))
        }
      }
    }
  }
}
