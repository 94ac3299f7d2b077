package com.android.studio.ml.backends.openai

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.openai.models.responses.Response
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.flow.FlowCollector

/**
 * A collector that processes raw, specialized [Response] objects from the OpenAI Responses Api
 * and transforms them into generic [Content] objects. It also extracts and updates
 * token usage metadata.
 */
class ResponseCollector(
  private val collector: FlowCollector<Content>,
  private val tokenUsageMetadata: MutableTokenUsageMetadata,
  private val metadata: Map<String, Any>,
) : FlowCollector<Response> {

  override suspend fun emit(value: Response) {
    // Process usage metadata if present
    value.usage().getOrNull()?.let { usage ->
      tokenUsageMetadata.update(usage.inputTokens(), usage.outputTokens(), usage.totalTokens())
    }

    // Iterate through the response to find different types of content.
    value.output().forEach { outputItem ->
      // Handle different types of content within the output item and emit them.
      outputItem.message().getOrNull()?.let {
        it.content().forEach { responseOutputMessageContent ->
          responseOutputMessageContent.outputText().getOrNull()?.let { outputText ->
            collector.emit(Content.TextContent(outputText.text(), metadata = metadata))
          }
          // Refusals are emitted as ordinary text, so downstream cannot tell them apart from model
          // output.
          responseOutputMessageContent.refusal().getOrNull()?.let { refusal ->
            collector.emit(Content.TextContent(refusal.refusal(), metadata = metadata))
          }
        }
      }
      outputItem.reasoning().getOrNull()?.let {
        // Full reasoning content is optional and is emitted before the summary. Both become
        // Thought items.
        it.content().getOrNull()?.forEach { reasoningContentItem ->
          collector.emit(
            Content.Thought(reasoningContentItem.text(), metadata = metadata)
          )
        }
        it.summary().forEach { summaryItem ->
          collector.emit(
            Content.Thought(summaryItem.text(), metadata = metadata)
          )
        }
      }
      outputItem.functionCall().getOrNull()?.let { functionCall ->
        val callId = functionCall.callId()
        val name = functionCall.name()
        val rawArguments = functionCall.arguments()

        // Shadows the constructor metadata, so tool calls carry their call id, raw arguments and
        // token usage instead. The usage pair already includes this response, because the update
        // above runs before the output loop.
        val metadata =
          mapOf(
            "toolCallId" to callId,
            "rawArguments" to rawArguments,
            tokenUsageMetadata.toMetadataPair(),
          )
        val arguments =
          try {
            OpenAiChatImpl.parseArguments(rawArguments)
          } catch (e: Exception) {
            // A parse failure aborts this emit. Items earlier in the output have already been
            // emitted, and later ones are dropped.
            throw RuntimeException(
              "Failed to parse arguments for tool '$name' with arguments '$rawArguments'",
              e,
            )
          }
        collector.emit(
          Content.FunctionCall(
            name = name,
            args = arguments,
            metadata = metadata,
          )
        )
      }
    }
  }
}
