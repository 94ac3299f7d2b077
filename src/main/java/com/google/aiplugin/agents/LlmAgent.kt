package com.google.aiplugin.agents

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.Prompt.ContextMessage
import com.android.tools.idea.studiobot.prompts.Prompt.PromptMetadata
import com.android.tools.idea.studiobot.prompts.adjustTokenEstimate
import com.android.tools.idea.studiobot.prompts.appendPrompt
import com.android.tools.idea.studiobot.prompts.updateMemoryInPrompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.harness.AgentHarnessFactory
import com.google.aiplugin.agents.harness.ToolCallProcessor
import com.google.aiplugin.agents.logs.AgentLogger
import com.google.aiplugin.agents.prompts.DefaultPromptProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Studio Bot implementation of Tool [Agent].
 *
 * Custom logic can be injected by overriding [processEphemeralMessages], or by supplying a
 * [promptProvider], a [memoryProvider], [tools] and [agentTools].
 *
 * @param promptProvider interface for providing an initial prompt.
 * @param tools set of function tools available to the agent.
 * @param agentTools set of agent tools available to the agent.
 * @param memoryProvider optional interface for providing a memory prompt, which will be included
 *   along with the prompt from [promptProvider] into the conversation.
 * @param usePromptHistory whether to use the previous invocation's complete prompt history as
 *   the base prompt in this invocation.
 * @param agentLogger optional logger for agent steps, only used when agent logging is enabled.
 */
open class LlmAgent(
    private val promptProvider: PromptProvider = DefaultPromptProvider(),
    private val tools: Set<Tool<*>> = setOf(),
    private val agentTools: Set<AgentTool<*>> = setOf(),
    private val memoryProvider: MemoryProvider? = null,
    private val usePromptHistory: Boolean = false,
    agentLogger: AgentLogger? = null,
): Agent {
  /**
   * Holds the conversation across calls to run. It is assigned before any read in run, and is
   * reused as the base only when usePromptHistory is set.
   */
  private lateinit var agentPrompt: Prompt

  /**
   * Decided once at construction. The logger is kept only if trace logging or verbose backend
   * tracing is on at that moment, so turning either on later has no effect on this instance.
   */
  private val agentLogger = if (isAgentLoggingEnabled()) agentLogger else null

  /**
   * Default returns the prompt unchanged. Subclasses override this, and the harness receives it as
   * a function reference.
   */
  open suspend fun processEphemeralMessages(
    context: InvocationContext,
    prompt: Prompt,
    flowCollector: FlowCollector<Content>,
  ) = prompt

  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content> {
    val project = context.project
    val callProcessor = ToolCallProcessor(tools, agentTools, project, agentLogger)

    // Use the upstream-provided agent task id if available, otherwise generate a random one.
    val userPromptId = context.agentTaskId ?: UUID.randomUUID().toString()

    // Unless prompt history is enabled and already present, build the prompt from the default
    // prompt of the provider. Include the memory provided, if any, and the function calls
    // available from the call processor.
    if (!(usePromptHistory && ::agentPrompt.isInitialized)) {
      val promptFromProvider = promptProvider.prompt(context)
      val builder = PromptBuilderImpl(project).apply {
        promptFromProvider?.let {
          addAll(promptFromProvider)
          addAllFunctions(promptFromProvider.functions)
        }
        memoryProvider?.let { memoryProvider ->
          memoryMessage {
            text(memoryProvider.getMemoryPrompt(context), emptyList())
          }
        }
        // Ties the prompt to userPromptId. When the context has no agentTaskId, each run call gets
        // a fresh UUID.
        val newMetadata = PromptMetadata(project, userPromptId)
        metadata {
          metadata(newMetadata)
        }
        functions {
          // Declares the tool functions from callProcessor, so the model can only call tools this
          // processor can dispatch.
          functions(callProcessor.getFunctionDeclaration())
        }
      }
      val prompt = builder.build().apply {
        // Throws IllegalStateException if any message uses files, through chunk filesUsed or
        // user-attached context files, while context sharing is off. The setting is read only when
        // such a message exists.
        check(messages.none { message ->
          message.chunks.any { it.filesUsed.isNotEmpty() } || message is ContextMessage && message.files.any { it.attachedByUser }
        } || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before " +
            "building a prompt that used any files as context."
        }
      }
      if (promptFromProvider != null) {
        // Only a provider prompt carries an estimate to adjust from.
        adjustTokenEstimate(prompt, promptFromProvider)
      }
      agentPrompt = prompt
    }

    // Append this turn's prompt to the agent prompt.
    agentPrompt = appendPrompt(project, agentPrompt, prompt)

    // Each call re-reads the memory prompt and the reverted-file set from context. The prompt
    // passes through unchanged when there is no memoryProvider and no reverted files.
    val promptUpdater = fun(it: Prompt): Prompt {
      return it.let { prompt ->
        memoryProvider?.let { memoryProvider ->
          updateMemoryInPrompt(project, prompt, memoryProvider.getMemoryPrompt(context))
        } ?: prompt
      }.let { prompt ->
        // Append a message listing files whose changes were recently rolled back by the user
        // to prevent the agent from restoring them accidentally.
        val filesWithRecentlyRevertedChanges =
          context.getFilesWithRecentlyRevertedChanges()
        if (filesWithRecentlyRevertedChanges.isNotEmpty()) {
          addRecentlyRevertedFiles(prompt, project, filesWithRecentlyRevertedChanges)
        } else {
          prompt
        }
      }
    }

    // Stores the harness's latest prompt, so a later run with usePromptHistory continues from it
    // rather than rebuilding.
    val promptCollector = fun(prompt: Prompt) {
      agentPrompt = prompt
    }
    val harness = AgentHarnessFactory.instance.defaultHarness
    return harness.run(agentPrompt, context, callProcessor, promptUpdater, ::processEphemeralMessages, promptCollector, agentLogger, null)
  }

  private fun addRecentlyRevertedFiles(
    prompt: Prompt,
    project: Project?,
    filesWithRecentlyRevertedChanges: Set<VirtualFile>,
  ): Prompt {
    // An empty set returns the same prompt instance without rebuilding.
    if (filesWithRecentlyRevertedChanges.isEmpty()) return prompt

    val existingPrompt = prompt

    // Copies every existing message and function into a new builder, then appends the rollback
    // notice as a user message.
    return PromptBuilderImpl(project).apply {
      existingPrompt?.let {
        addAll(existingPrompt)
        addAllFunctions(existingPrompt.functions)
      }

      userMessage {
        text("""
              Some of the previous changes made to these files have been rolled back by the user:

              ${filesWithRecentlyRevertedChanges.joinToString(", ") { it.path }}

              If you need to edit these files, you should read their contents again before
              proceeding to see which changes have been rolled back. You must not restore these
              changes.
            """.trimIndent(), emptyList())
      }
    }.build().apply {
      // Same context-sharing rule as in run, applied to the rebuilt prompt.
      check(messages.none { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } || message is ContextMessage && message.files.any { it.attachedByUser }
      } || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a" +
          " prompt that used any files as context."
      }
    }.also { prompt ->
      if (existingPrompt != null) {
        adjustTokenEstimate(prompt, existingPrompt)
      }
    }
  }

  private fun isAgentLoggingEnabled() = Logger.getInstance(LlmAgent::class.java).isTraceEnabled || StudioBotFlags.getInstance().isVerboseBackendTracingEnabled

  /**
   * Uses the Agent interface's default value.
   */
  override val managesOwnPromptHistory: Boolean
    get() = super.managesOwnPromptHistory
}
