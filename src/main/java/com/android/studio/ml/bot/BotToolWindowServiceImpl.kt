/*
 * Routes chat and agent requests from IDE callers to the "StudioBot" tool window, picking one of
 * two paths on each call from the V2 UI flag. On the V2 path, attachments are converted and the
 * query goes to ChatInteractionService on the EDT. On the V1 path, the tool window is shown, the
 * Agent tab is selected, and a request object is emitted into a shared flow for the tool window UI
 * to collect. The two public runAgentOnPinnedSession overloads chain, and sendQuery forwards to
 * the prompt-based one.
 */
package com.android.studio.ml.bot

import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.util.getCoroutineScope
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class BotToolWindowServiceImpl(private val project: Project) : BotToolWindowService {
  private val logger = Logger.getInstance(BotToolWindowServiceImpl::class.java)
  /**
   * Without replay or an extra buffer, an emit made while nothing collects is dropped. While
   * collectors exist, emit suspends until each of them has taken the value.
   */
  private val _stageQueryRequests = MutableSharedFlow<StageQueryRequest>()
  private val _sendQueryRequests = MutableSharedFlow<SendQueryRequest>()
  /**
   * With replay = 1, the latest request is kept, so a UI that starts collecting after the emit
   * still receives it. A collector that subscribes later also re-receives that last request.
   */
  private val _agentRequests = MutableSharedFlow<AgentRequest>(replay = 1)
  private val _sendUserQueryRequest = MutableSharedFlow<SendUserQueryRequest>(replay = 1)

  override val stageQueryRequests: MutableSharedFlow<StageQueryRequest> = _stageQueryRequests

  override val sendQueryRequests: MutableSharedFlow<SendQueryRequest> = _sendQueryRequests

  override val sendUserQueryRequest: MutableSharedFlow<SendUserQueryRequest> = _sendUserQueryRequest

  /**
   * This flow is exposed read-only, while the three flows above are exposed as MutableSharedFlow,
   * so outside code can emit into those.
   */
  override val agentRequests: Flow<AgentRequest> = _agentRequests

  override fun stageQueryInToolWindow(query: String, attachments: List<Blob>) {
    logger.debug("Request to populate the query bar:\n$query")

    // V2 UI: Use BotToolWindowV2Bridge to stage the query
    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      // The call returns before this coroutine runs, so the caller gets no signal if conversion or
      // submission fails.
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        // Convert Blob attachments to InMemoryBlob
        val inMemoryAttachments = BotToolWindowV2Bridge.convertToInMemoryBlobs(attachments)

        ChatInteractionService.getInstance(project).submitQueryInToolWindow(
          text = query,
          attachments = inMemoryAttachments
        )
      }
      return
    }

    // V1 UI: emit the request to the tool window
    getToolWindow().show {
      getSafeCoroutineScope(project).launch(Dispatchers.EDT) {
        // Set the focus to Agent tab
        setResponseMode(ResponseMode.Agent)
        logger.debug("Emitting stageQuery request...")
        // trimIndent drops the blank first and last lines and the common indent, so "\n  a\n  b\n"
        // becomes "a\nb".
        _stageQueryRequests.emit(StageQueryRequest(text = query.trimIndent(), attachments = attachments))
      }
    }
  }

  override fun sendQuery(prompt: Prompt, displayText: String, config: GenerationConfig?, isMarkdown: Boolean) {
    logger.debug("Request to submit query with display text:\n$displayText")

    runAgentOnPinnedSession(
      prompt = prompt,
      displayText = displayText,
      config = config,
      isMarkdown = isMarkdown,
    )
  }

  /**
   * On the V2 path, the returned Job ends once submission returns. On the V1 path, it ends when
   * the conversation job that the tool window passes back through onJob finishes.
   */
  override fun sendUserQuery(query: String, displayText: String, config: GenerationConfig?, attachments: List<Attachment>): Job {
    logger.debug("Request to submit user query with display text:\n$query")

    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      return getCoroutineScope(project).launch(Dispatchers.EDT) {
        val inMemoryAttachments =
          BotToolWindowV2Bridge.convertAttachmentsToInMemoryBlobs(project, attachments)

        val chatInteractionService = ChatInteractionService.getInstance(project)
        chatInteractionService.submitQueryInToolWindow(
          text = query,
          attachments = inMemoryAttachments,
        )
      }
    }

    // The window is not awaited here. The replay on _sendUserQueryRequest lets a collector that
    // subscribes late still receive the request.
    getToolWindow().show()

    // The tool window collector is expected to complete this deferred with its conversation job.
    // If it never does, the Job returned below never finishes.
    val conversationJobFuture = CompletableDeferred<Job>()
    getCoroutineScope(project).launch(Dispatchers.EDT) {
      _sendUserQueryRequest.emit(
        SendUserQueryRequest(
          query = query,
          displayText = displayText,
          config = config,
          attachments = attachments,
          onJob = conversationJobFuture,
        )
      )
    }

    // Unlike the other launches, this one runs on the scope's default dispatcher, since it only
    // waits.
    return getCoroutineScope(project).launch {
      val conversationJob = conversationJobFuture.await()
      conversationJob.join()
    }
  }

  override fun runAgent(agent: Agent, displayText: String, attachments: List<Blob>) {
    // V2 UI: Use BotToolWindowV2Bridge to run agent
    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        // Convert parameters to V2 format
        val agentConfig = BotToolWindowV2Bridge.convertToAgentConfig(null, displayText)
        val inMemoryAttachments = BotToolWindowV2Bridge.convertToInMemoryBlobs(attachments)

        // Use the ChatInteractionService to submit query in a new conversation
        val chatInteractionService = ChatInteractionService.getInstance(project)
        chatInteractionService.submitQueryInToolWindow(
          text = displayText,
          attachments = inMemoryAttachments,
          target = ConversationTarget.NewConversation(agentConfig)
        )
      }
      return
    }

    // V1 UI: emit the request to the tool window
    getToolWindow().show {
      // Unlike in stageQueryInToolWindow, the tab switch runs directly in the show callback,
      // before the emit coroutine is launched.
      setResponseMode(ResponseMode.Agent)
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        logger.debug("Emitting new agent request...")
        _agentRequests.emit(
          AgentRequest(
            agent = agent,
            displayText = displayText,
            prompt = null,
            attachments = attachments,
            agentRunOption = AgentRunOption.OnCurrentSession,
          )
        )
      }
    }
  }

  override fun runAgentOnPinnedSession(
    prompt: Prompt,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    // The tools come from the prompt metadata's project. That value is null whenever
    // promptMetadata is null.
    val agent = LlmAgent(tools = ToolsProvider.getTools(prompt.promptMetadata?.ideProject))

    // Delegates with no session topic and no attachments, so the pinned session gets the default
    // topic that the consumer chooses.
    runAgentOnPinnedSession(
      agent = agent,
      displayText = displayText,
      sessionTopic = null,
      attachments = emptyList(),
      initialPrompt = prompt,
      config = config,
      isMarkdown = isMarkdown,
    )
  }

  override fun runAgentOnPinnedSession(
    agent: Agent,
    displayText: String,
    sessionTopic: String?,
    attachments: List<Blob>,
    initialPrompt: Prompt?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    // V2 UI: Use BotToolWindowV2Bridge to run agent on pinned session
    if (StudioBotFlags.getInstance().isV2UiEnabled) {
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        // Convert parameters to V2 format
        val agentConfig = BotToolWindowV2Bridge.convertToAgentConfig(initialPrompt, displayText)
        val inMemoryAttachments = BotToolWindowV2Bridge.convertToInMemoryBlobs(attachments)

        // Use the ChatInteractionService to submit query in a new conversation
        val chatInteractionService = ChatInteractionService.getInstance(project)
        chatInteractionService.submitQueryInToolWindow(
          text = displayText,
          attachments = inMemoryAttachments,
          target = ConversationTarget.NewConversation(agentConfig)
        )
      }
      return
    }

    // V1 UI: emit the request to the tool window
    getToolWindow().show {
      setResponseMode(ResponseMode.Agent)
      getCoroutineScope(project).launch(Dispatchers.EDT) {
        _agentRequests.emit(
          AgentRequest(
            agent = agent,
            displayText = displayText,
            prompt = initialPrompt,
            attachments = attachments,
            agentRunOption = AgentRunOption.PinnedToSession(sessionTopic),
            config = config,
            isMarkdown = isMarkdown,
          )
        )
      }
    }
  }

  /**
   * Returns early when the mode already matches. Otherwise it selects the first content whose
   * display name equals the mode's name; if none matches, nothing changes.
   */
  private fun setResponseMode(responseMode: ResponseMode) {
    if (getToolWindow().getCurrentSelectedResponseMode() == responseMode) {
      return
    }
    val matchingContent =
      getToolWindow().contentManager.contents.firstOrNull { content ->
        content.displayName == responseMode.getDisplayName()
      }

    if (matchingContent != null) {
      getToolWindow().contentManager.setSelectedContent(matchingContent, true)
    }
  }

  /**
   * The window is looked up again on every call. checkNotNull throws IllegalStateException with
   * this message when "StudioBot" is not registered for the project.
   */
  private fun getToolWindow(): ToolWindow {
    return checkNotNull(ToolWindowManager.getInstance(project).getToolWindow("StudioBot")) {
      "Unable to find the Gemini toolwindow"
    }
  }
}
