package com.android.studio.ml.aida

import com.android.studio.ml.bot.history.StructProtoUtil
import com.android.studio.ml.prompting.queryString
import com.android.studio.ml.prompting.ruleTexts
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The chat model of the first-party server: the prompt's last message is the current turn, the earlier ones its
 * history, system text the preamble. Text and function calls stream as the server sends them; each piece carries
 * the server's answer id ([TRACE_ID_KEY]) for feedback.
 */
class AidaModel(
  private val modelConfig: () -> ModelConfig = { DEFAULT_MODEL_CONFIG },
  private val endpoint: () -> AidaEndpoint = { AidaEndpoint.getInstance() },
  private val sessionId: String = UUID.randomUUID().toString(),
) : Model {
  override fun config(): ModelConfig = modelConfig()

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val messages = prompt.messages.filter { it !is Prompt.SystemMessage && it !is Prompt.RuleMessage }
    val preamble =
      prompt.messages.filterIsInstance<Prompt.SystemMessage>().joinToString("\n\n") { queryString(it) }.ifBlank { null }
    val request =
      AidaProtoUtils.conversationRequest(
        config = config,
        preamble = preamble,
        history = messages.dropLast(1),
        currentMessage = messages.last(),
        functions = prompt.functions,
        sessionId = sessionId,
        rules = ruleTexts(prompt),
      )
    endpoint().conversationServiceStub.doConversation(request).collect { response ->
      val metadata = mapOf<String, Any?>(TRACE_ID_KEY to response.metadata.rpcGlobalId)
      if (response.explanation.isNotEmpty()) emit(Content.TextContent(response.explanation, metadata = metadata))
      response.functionCalls.forEach { call ->
        @Suppress("UNCHECKED_CAST")
        val args = StructProtoUtil.from(call.args.json()) as Map<String, Any?>
        emit(Content.FunctionCall(call.name, args, metadata = metadata))
      }
    }
  }

  companion object {
    /** The content metadata key of the server's answer id (the trace id of feedback on it). */
    const val TRACE_ID_KEY = "aida.traceId"

    val DEFAULT_MODEL_CONFIG =
      ModelConfig(
        id = "aida",
        providerClass = "Codey",
        displayName = "Gemini",
        supportedMimeTypes = setOf(MimeType.TEXT),
        thirdParty = false,
        supportsFunctionCalling = true,
        supportsSystemInstructions = true,
        isFeedbackSupported = true,
      )
  }
}
