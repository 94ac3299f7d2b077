/*
 * Turns a stream of OpenAI Responses API events into a flow of Content. Text and reasoning deltas
 * are emitted as they arrive. Function-call arguments are accumulated per id and emitted as
 * function calls only after the source flow finishes. Token usage from the completed event updates
 * a shared mutable metadata object, which is read when tool calls are emitted.
 */
package com.android.studio.ml.backends.openai

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.openai.models.responses.ResponseStreamEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlin.jvm.optionals.getOrElse
import kotlin.jvm.optionals.getOrNull

internal fun assembleResponseChunks(
  responseFlow: Flow<ResponseStreamEvent>,
): Flow<Content> = flow {
  val tokenUsageMetadata = MutableTokenUsageMetadata()
  // Built once, before collection starts, and attached to every text and thought chunk.
  val metadata = tokenUsageMetadata.toMetadataMap()
  // Keyed by item id so later argument deltas, which carry only an itemId, can be appended to the
  // right call.
  val toolCallAssemblers = mutableMapOf<String, OpenAiResponsesApi.ToolCallAssembler>()

  // Emits one function call per assembled tool call, once the whole stream has been collected
  suspend fun emitToolCalls(
    toolCallAssemblers: Map<String, OpenAiResponsesApi.ToolCallAssembler>,
    tokenUsageMetadata: MutableTokenUsageMetadata,
    collector: FlowCollector<Content>,
  ) {
    for (toolCall in toolCallAssemblers.values) {
      val rawArguments = toolCall.arguments.toString()
      val arguments =
        try {
          OpenAiChatImpl.parseArguments(rawArguments)
        } catch (e: Exception) {
          // A malformed argument string aborts the whole flow, and any remaining tool calls are
          // not emitted.
          throw RuntimeException(
            "Failed to parse arguments for tool '${toolCall.name}' with arguments '$rawArguments'",
            e,
          )
        }
      val callMetadata =
        mapOf(
          "toolCallId" to toolCall.id,
          "rawArguments" to rawArguments,
          tokenUsageMetadata.toMetadataPair(),
        )
      collector.emit(Content.FunctionCall(toolCall.name, arguments, metadata = callMetadata))
    }
  }

  responseFlow.collect {
    // Only the completed event carries usage; events without it leave the counters unchanged.
    it.completed().getOrNull()?.response()?.usage()?.getOrNull()?.let {
      tokenUsageMetadata.update(it.inputTokens(), it.outputTokens(), it.totalTokens())
    }
    it.outputTextDelta().getOrNull()?.let {
      emit(Content.TextContent(it.delta(), metadata = metadata))
    }
    it.reasoningTextDelta().getOrNull()?.let {
      emit(Content.Thought(it.delta(), metadata = metadata))
    }
    it.reasoningSummaryTextDelta().getOrNull()?.let {
      emit(Content.Thought(it.delta(), metadata = metadata))
    }
    // Note that the parameters of a function call are streamed in chunks
    it.outputItemAdded().getOrNull()?.item()?.functionCall()?.getOrNull()?.let { toolCall ->
      val id = toolCall.id().getOrElse { toolCall.callId() }
      // getOrPut makes a repeated added event for the same id append to the existing arguments
      // instead of resetting them.
      toolCallAssemblers
        .getOrPut(id) { OpenAiResponsesApi.ToolCallAssembler(id, toolCall.name()) }
        .arguments
        .append(toolCall.arguments())
    }
    it.functionCallArgumentsDelta().getOrNull()?.let {
      // Deltas whose itemId has no assembler are dropped.
      toolCallAssemblers[it.itemId()]?.arguments?.append(it.delta())
    }
  }
  // Runs only after collect returns normally, so tool calls come after all text, in first-seen
  // order.
  emitToolCalls(toolCallAssemblers, tokenUsageMetadata, this)
}
