/*
 * Repeatedly calls the model with a shared prompt and streams each response through a collector
 * that can run tool calls and update that prompt, whose results feed the next call. After every
 * call it records token usage and logs the call, even on failure, and may compress the prompt. It
 * then decides whether to call the model again. If the call limit is exceeded, it emits a text
 * notice to the flow.
 */
package com.google.aiplugin.agents.harness

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.logs.AgentLogger
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

/**
 * Implementation of the "run" loop for the [DefaultAgentHarness].
 *
 * Keeps invoking the model and the tool calls until either the model stops emitting function calls OR
 * max llm calls is reached OR agent is stopped.
 *
 * Also takes care of context compression
 */
internal suspend fun FlowCollector<Content>.runHarnessLoop(
  context: InvocationContext,
  prompt: Prompt,
  promptUpdater: ((Prompt) -> Prompt)?,
  harness: DefaultAgentHarness,
  agentLogger: AgentLogger?,
  ephemeralMessageProcessor: (suspend (InvocationContext, Prompt, FlowCollector<Content>) -> Prompt?)?,
  callProcessor: ToolCallProcessor,
  promptCollector: (Prompt) -> Unit,
) {
  val log = Logger.getInstance(FlowCollector::class.java)
  // Without a model the function returns at once and emits nothing.
  val model = context.model ?: return
  val project = context.project

  // Created once, so the retry count passed to every generateModelContent call builds up across
  // the whole run.
  val totalRetries = AtomicInteger(0)
  var i = 0
  var emptyRetries = 0
  // Held in a Ref so the content collector works on the same prompt
  val agentPrompt = Ref.ObjectRef<Prompt>()
  agentPrompt.element = prompt
  var previousPrompt: Prompt? = null
  // The post-increment raises i even on the failing check: with maxLlmCalls = 3, bodies run for i
  // = 0, 1, 2, and the fourth check leaves i at 4.
  while (i++ < context.runConfig.maxLlmCalls && !context.isAgentStopped) {
    val wasAnyToolCalled = Ref.BooleanRef()
    val wasAnyTextEmitted = Ref.BooleanRef()

    agentPrompt.element = promptUpdater?.invoke(agentPrompt.element) ?: agentPrompt.element
    val callId = harness.newCallId()
    agentLogger?.logModelCallStart(project, callId, agentPrompt.element, previousPrompt)
    // Set after logging, so each start log receives the prompt of the previous iteration.
    previousPrompt = agentPrompt.element
    var error: Exception? = null
    // The result is used only for this call; agentPrompt is not replaced by it, so the next
    // iteration starts again from agentPrompt.
    val agentPromptWithEphemeral: Prompt =
      ephemeralMessageProcessor?.invoke(context, agentPrompt.element, this) ?: agentPrompt.element
    try {
      harness.generateModelContent(
        context = context, prompt = agentPromptWithEphemeral, model = model, generationConfig = context.generationConfig,
        runConfig = context.runConfig, totalRetries = totalRetries)
        .onEach(
          modelContentCollector(
            wasAnyToolCalled,
            wasAnyTextEmitted,
            harness,
            context,
            agentPromptWithEphemeral,
            this@runHarnessLoop,
            agentPrompt,
            project,
            callProcessor,
            model,
            promptCollector)).collect()
      // Record the token count reported for this call, if valid
      harness.tokenUsageMetadata?.takeIf { it.isValid }?.let {
        // Stored on agentPrompt, not the ephemeral copy, and later read as tokenOld for the
        // compression check.
        agentPrompt.element.tokens = it.totalTokenCount.toLong()
      }
    }catch (e: Exception){
      error = e
      // Rethrown, so any model or collector failure ends the loop; the finally block still records
      // usage and logs the end.
      throw e
    } finally {
      // Should happen even in cases of exceptions
      harness.updateUsage(context, agentPromptWithEphemeral, harness.tokenUsageMetadata)
      agentLogger?.logModelCallEnd(project, callId, agentPrompt.element, previousPrompt, error,  harness.tokenUsageMetadata?.takeIf { it.isValid })
    }


    val cc = context.contextCompressionRecorder
    if (StudioBotFlags.getInstance().isContextCompressionEnabled && cc != null) {
      val tokenOld = agentPrompt.element.tokens
      agentPrompt.element = agentPrompt.element.compressIfNecessary(project, model, cc)
      // Tokens are reported only when compression actually lowered them, and only for a top-level
      // agent.
      if (agentPrompt.element.tokens < tokenOld) {
        if (!context.isSubAgent) {
          context.tokenUsageReporter?.invoke(agentPrompt.element.tokens)
        }
      }
    }

    if (!wasAnyToolCalled.element) {
      if (wasAnyTextEmitted.element) {
        break
      }
      // Never reset after a call that runs tools, so empty calls are counted over the whole run
      // and the fourth one stops it.
      emptyRetries++
      if (emptyRetries == 4) {
        log.warn("Model emitted no text output or tool calls from $emptyRetries attempts, giving up..")
        break
      } else {
        log.warn("Model emitted no text output or tool calls, retrying..")
      }
    }
  }

  // Only true when the loop ended because the limit was used up, as in the example above (4 > 3).
  // A break or a stop before that leaves i at or below the limit.
  if (i > context.runConfig.maxLlmCalls) {
    log.warn("Exceeded max LLM calls: $i")
    emit(Content.TextContent("Exceeded maximum number of agent calls (${context.runConfig.maxLlmCalls})"))
  }
}
