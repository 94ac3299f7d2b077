package com.google.aiplugin.agents.harness

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.estimateTokens
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.studiobot.datamodel.agents.RunConfig
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * Runs one agent turn: calls the model, dispatches its tool calls and feeds the results back until
 * the model answers (see [runHarnessLoop]). It keeps the token usage of the latest model call.
 */
class DefaultAgentHarness {
  /** Token count reported by the model; [isValid] is false when the model reported none. */
  data class TokenUsageMetadata(val isValid: Boolean, val totalTokenCount: Int)

  private val callCounter = AtomicInteger(0)

  /** The usage of the latest model call, once the model has reported it. */
  var tokenUsageMetadata: TokenUsageMetadata? = null
    private set

  fun newCallId(): String = "call-${callCounter.incrementAndGet()}"

  /** The run as a flow: text, thoughts, tool calls and tool responses, in order. */
  fun run(
    prompt: Prompt,
    context: InvocationContext,
    callProcessor: ToolCallProcessor,
    promptUpdater: ((Prompt) -> Prompt)?,
    ephemeralMessageProcessor: (suspend (InvocationContext, Prompt, FlowCollector<Content>) -> Prompt?)?,
    promptCollector: (Prompt) -> Unit,
    agentLogger: AgentLogger?,
    onFinished: (() -> Unit)?,
  ): Flow<Content> = flow {
    try {
      runHarnessLoop(
        context,
        prompt,
        promptUpdater,
        this@DefaultAgentHarness,
        agentLogger,
        ephemeralMessageProcessor,
        callProcessor,
        promptCollector,
      )
    } finally {
      onFinished?.invoke()
    }
  }

  /** One model call with retries; see [collectModelContent]. */
  fun generateModelContent(
    context: InvocationContext,
    prompt: Prompt,
    model: Model,
    generationConfig: GenerationConfig,
    runConfig: RunConfig,
    totalRetries: AtomicInteger,
  ): Flow<Content> = flow {
    tokenUsageMetadata = null
    collectModelContent(model, prompt, generationConfig, context, this@DefaultAgentHarness, runConfig, totalRetries)
  }

  /** Takes the token usage a model response piece carries, if any. */
  fun updateUsage(context: InvocationContext, prompt: Prompt, content: Content) {
    val usage = content.metadata[MutableTokenUsageMetadata.KEY] as? MutableTokenUsageMetadata ?: return
    if (usage.totalTokens > 0) {
      tokenUsageMetadata = TokenUsageMetadata(true, usage.totalTokens.toInt())
    }
  }

  /**
   * Reports the prompt size after a model call to the context's reporter: the model's count, or an
   * estimate when it gave none. Sub-agents report nothing.
   */
  fun updateUsage(context: InvocationContext, prompt: Prompt, metadata: TokenUsageMetadata?) {
    if (context.isSubAgent) return
    val tokens = metadata?.takeIf { it.isValid }?.totalTokenCount?.toLong() ?: estimateTokens(prompt)
    context.tokenUsageReporter?.invoke(tokens)
  }

  /** Adds model text to the prompt, joined to the model message it continues. */
  fun updatePrompt(project: Project, prompt: Prompt, text: String, thoughtSignature: String?): Prompt =
    appendToModelMessage(project, prompt) { chunks ->
      val last = chunks.lastOrNull()
      if (last is Prompt.TextChunk && thoughtSignature == null) {
        chunks[chunks.size - 1] = last.copy(text = last.text + text)
      } else {
        chunks += Prompt.TextChunk(text, emptyList(), thoughtSignature)
      }
    }

  /** Adds a thought to the prompt, joined to the model message it continues. */
  fun updatePrompt(project: Project, prompt: Prompt, thought: Content.Thought): Prompt =
    appendToModelMessage(project, prompt) { chunks ->
      val last = chunks.lastOrNull()
      if (last is Prompt.ThoughtChunk && thought.thoughtSignature == null) {
        chunks[chunks.size - 1] = last.copy(text = last.text + thought.text)
      } else {
        chunks += Prompt.ThoughtChunk(thought.text, thought.thoughtSignature)
      }
    }

  /**
   * Adds a function call and its response. An image of the response is added when the model takes
   * images of its type.
   */
  fun updatePrompt(
    project: Project,
    prompt: Prompt,
    model: Model,
    call: Content.FunctionCall,
    response: Content.FunctionCallResponse,
  ): Prompt =
    rebuild(project, prompt) { builder ->
      builder.functionCallMessage(call.name, call.args, call.thoughtSignature)
      builder.functionResponseMessage(call.name) {
        text(response.text ?: "", emptyList())
        val blob = response.blob
        if (blob != null && blob.mimeType in model.config().supportedImageMimeTypes) {
          blob(blob.data, blob.mimeType, emptyList())
        }
      }
    }

  /** Marks the pieces of a final response (one with no tool calls) as final. */
  fun updateMetadataForFinalPrompt(contents: List<Content>): List<Content> =
    contents.map { content ->
      when (content) {
        is Content.TextContent -> content.copy(metadata = content.metadata + (FINAL_RESPONSE_KEY to true))
        else -> content
      }
    }

  private fun appendToModelMessage(
    project: Project,
    prompt: Prompt,
    update: (MutableList<Prompt.Chunk>) -> Unit,
  ): Prompt {
    val last = prompt.messages.lastOrNull()
    val chunks = (last as? Prompt.ModelMessage)?.chunks.orEmpty().toMutableList()
    update(chunks)
    val messages = if (last is Prompt.ModelMessage) prompt.messages.dropLast(1) else prompt.messages
    return rebuild(project, prompt, messages) { it.add(Prompt.ModelMessage(chunks)) }
  }

  private fun rebuild(
    project: Project,
    prompt: Prompt,
    messages: List<Prompt.Message> = prompt.messages,
    add: (PromptBuilderImpl) -> Unit,
  ): Prompt {
    val builder = PromptBuilderImpl(project)
    messages.forEach { builder.add(it) }
    add(builder)
    builder.addAllFunctions(prompt.functions)
    prompt.promptMetadata?.let { metadata -> builder.metadata { metadata(metadata) } }
    builder.functions { callingMode(prompt.functionCallingMode) }
    return builder.build().also { it.tokens = prompt.tokens + estimateTokens(it) - estimateTokens(prompt) }
  }

  companion object {
    const val FINAL_RESPONSE_KEY = "finalResponse"
  }
}

/**
 * The collector of each model response piece in [runHarnessLoop]: hands the piece to
 * [collectRunContent] on [collector].
 */
internal fun modelContentCollector(
  wasAnyToolCalled: Ref.BooleanRef,
  wasAnyTextEmitted: Ref.BooleanRef,
  harness: DefaultAgentHarness,
  context: InvocationContext,
  agentPromptWithEphemeralMessage: Prompt,
  collector: FlowCollector<Content>,
  agentPrompt: Ref.ObjectRef<Prompt>,
  project: Project,
  callProcessor: ToolCallProcessor,
  model: Model,
  promptCollector: ((Prompt) -> Unit)?,
): suspend (Content) -> Unit = { content ->
  collector.collectRunContent(
    content,
    harness,
    wasAnyToolCalled,
    wasAnyTextEmitted,
    context,
    agentPromptWithEphemeralMessage,
    agentPrompt,
    project,
    callProcessor,
    model,
    promptCollector,
  )
}
