/*
 * Runs chat turns against the current chat model, prebuilt prompts, direct tool calls and canned
 * replies, recording each step as SmlConversation entries. Every entry is first emitted into the
 * caller's MutableSharedFlow and then added to the Session, always in that order. The public entry
 * points build or accept a Prompt and hand it to converseAndPersistImpl. That method emits a
 * Request, streams chunks from collectChatSuspend and closes the turn with an EndOfMessage.
 * Failures go through onError, which emits an ErrorChunk with action items, and cancellations go
 * through emitOnCancellation. MetricsReporter gets events for each response chunk, for tool calls
 * and tool responses, and for turn completion.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.action.SubmitFeedbackAction
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.parse.guessToolResponseMimeType
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.QueuedQuerySentException
import com.android.studio.ml.bot.ui.compose.timeline.ToolCallFeedbackException
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.prompting.extractAttachments
import com.android.studio.ml.util.convertAnActionToActionItem
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.RestoredToolHandlerFactory
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.google.common.annotations.VisibleForTesting
import com.google.studiobot.agentsdk.tools.ReflectionUtil
import com.google.studiobot.datamodel.agents.RunConfig
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Both collaborators are injectable. chatModelManager is a factory lambda that is called each time
 * a model is needed, so every turn and every cancellation message uses whichever chat model is
 * current at that moment.
 */
@VisibleForTesting
open class BotModelImpl(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val chatModelManager: () -> ChatModelManager = { ChatModelManager.getInstance() }
) : BotModel {

  private val logger = Logger.getInstance(BotModelImpl::class.java)

  // Builds the prompt with ChatPromptMaker, then delegates to converseAndPersistImpl. If prompt
  // building fails, it emits the error and an EndOfMessage itself and returns. In that case no
  // Request is emitted, so the UI sees an error under a conversationId that has no matching query.
  override suspend fun converseAndPersist(
    query: String,
    project: Project,
    contextDrawerState: ContextDrawerState?,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    inlineReferenceRanges: List<TextRange>,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
    agentChangesDrawerState: AgentChangesDrawerState?
  ) {
    val conversationId = generateConversationId()
    // Agents that keep their own prompt history get an empty history, so the session's entries are
    // not written into the prompt a second time.
    val history = if (agent.managesOwnPromptHistory) emptyList() else session.entries.value
    // The checksum map is read once here. Its keys go to makePrompt and the same map goes on to
    // converseAndPersistImpl, so both steps start from the same checksum set.
    val initialChecksums = session.agentDocumentChecksums

    val prompt = try {
      ChatPromptMaker.makePrompt(
        project,
        query,
        history,
        contextDrawerState,
        attachments.filterIsInstance<ImageAttachment>(),
        session,
        initialChecksums.keys
      )
    }
    catch (c: CancellationException) {
      // Cancellation during prompt building still closes the turn with a warning and an
      // EndOfMessage. The exception is then rethrown so that structured coroutine cancellation
      // keeps propagating.
      emitOnCancellation(
        conversationFlow = conversationFlow,
        session = session,
        conversationId = conversationId,
        exception = c
      )
      throw c
    }
    catch (e: Throwable) {
      // Any other failure becomes an ErrorChunk. Unlike cancellation, it is swallowed, and the
      // method returns normally after closing the turn.
      onError(
        e = e,
        metadata = SmlMetadata.NONE,
        errorHandler = modelProvider.errorHandler,
        conversationFlow = conversationFlow,
        session = session,
        project = project,
        conversationId = conversationId
      )
      // converseAndPersistImpl never runs on this path, so the EndOfMessage has to be emitted here
      // to close the error turn.
      val eom = SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
      conversationFlow.emit(eom)
      session.addEntry(eom)
      return
    }

    // When IDE history events are part of the context, the drawer state is not passed on.
    val shouldBeAutoOpenedAgentChangesDrawerState =
      if (StudioBotFlags.getInstance().isIdeHistoryEventsInContext) {
        null
      }
      else {
        agentChangesDrawerState
      }

    // Free-text queries are always shown as plain text, so isMarkdown is fixed to false on this
    // path.
    converseAndPersistImpl(
      prompt = prompt,
      project = project,
      modelProvider = modelProvider,
      attachments = attachments,
      displayText = displayText,
      inlineReferenceRanges = inlineReferenceRanges,
      isMarkdown = false,
      config = config,
      conversationFlow = conversationFlow,
      session = session,
      responseMode = responseMode,
      agent = agent,
      agentChangesDrawerState = shouldBeAutoOpenedAgentChangesDrawerState,
      initialChecksums = initialChecksums
    )
  }

  // For callers that already hold a Prompt. Attachments are taken from the prompt itself through
  // extractAttachments, and no inline ranges or changes-drawer state are passed on.
  override suspend fun converseAndPersistPrompt(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    config: GenerationConfig?,
    isMarkdown: Boolean,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
  ) {
    converseAndPersistImpl(
      prompt = prompt,
      project = project,
      modelProvider = modelProvider,
      attachments = extractAttachments(prompt, project),
      displayText = displayText,
      inlineReferenceRanges = emptyList(),
      isMarkdown = isMarkdown,
      config = config,
      conversationFlow = conversationFlow,
      session = session,
      responseMode = responseMode,
      agent = agent,
      agentChangesDrawerState = null,
      initialChecksums = session.agentDocumentChecksums,
    )
  }

  // Runs an agent turn. The response mode is always ResponseMode.Agent, whatever the caller's
  // context.
  override suspend fun runAgent(
    agent: Agent,
    project: Project,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    initialPrompt: Prompt?,
    config: GenerationConfig?,
    isMarkdown: Boolean,
  ) {
    // The context-sharing check inside also applies only to the prompt built here from
    // displayText. A caller-supplied initialPrompt is passed through unchecked.
    val prompt = initialPrompt
                 ?: PromptBuilderImpl(project).apply { userMessage { text(displayText, emptyList()) } }.build().also {
                   // A prompt that uses files as context requires context sharing to be enabled
                   if (it.messages.any { msg -> msg.chunks.any { it.filesUsed.isNotEmpty() } || msg is Prompt.ContextMessage && msg.files.any { it.attachedByUser } } && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
                     throw IllegalStateException("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
                   }
                 }

    converseAndPersistImpl(
      prompt = prompt,
      project = project,
      modelProvider = modelProvider,
      attachments = attachments,
      displayText = displayText,
      inlineReferenceRanges = emptyList(),
      isMarkdown = isMarkdown,
      config = config,
      conversationFlow = conversationFlow,
      session = session,
      responseMode = ResponseMode.Agent,
      agent = agent,
      agentChangesDrawerState = null,
      initialChecksums = session.agentDocumentChecksums,
    )
  }

  // Runs on ioDispatcher. The Request created here gets a fresh conversationId, and that id tags
  // every streamed chunk, error and EndOfMessage of the turn. It is independent of any id the
  // caller generated earlier.
  private suspend fun converseAndPersistImpl(
    prompt: Prompt,
    project: Project,
    modelProvider: ModelProvider,
    attachments: List<Attachment>,
    displayText: String,
    inlineReferenceRanges: List<TextRange>,
    isMarkdown: Boolean,
    config: GenerationConfig?,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    responseMode: ResponseMode,
    agent: Agent,
    agentChangesDrawerState: AgentChangesDrawerState?,
    initialChecksums: Map<String, Long> = emptyMap(),
  ) = withContext(ioDispatcher) {
    // A monotonic mark keeps elapsed and time-to-first-token measurements unaffected by wall-clock
    // changes.
    val elapsed = TimeSource.Monotonic.markNow()
    var timeToFirstToken: Duration? = null
    var lastMetadata: SmlMetadata? = null
    val lastQuery = SmlConversation.Request(
      text = displayText,
      markdown = isMarkdown,
      conversationId = generateConversationId(),
      attachments = attachments,
      inlineReferenceRanges = inlineReferenceRanges
    ).also {
      conversationFlow.emit(it)
      session.addEntry(it)
    }

    // Only the first 250 characters of the query are logged.
    logger.debug("Starting chat invocation for query: ${lastQuery.content.take(250)} ...")

    // Set only in the cancellation branch. It tells the finally block not to add a second
    // EndOfMessage after emitOnCancellation has already written one.
    var endedByCancellation = false
    try {
      // The setting is read once per turn, so a change made mid-stream does not affect the turn
      // that is already running.
      val isContextSharingExplicitlyAllowed = ContextSharingSettingsProvider.isContextSharingAllowed(project)

      collectChatSuspend(
        chatModel = chatModelManager().getCurrentChatModelOrDefault(),
        attachments = attachments,
        project = project,
        errorHandler = modelProvider.errorHandler,
        conversationId = lastQuery.conversationId,
        session = session,
        prompt = prompt,
        config = config,
        agent = agent,
        agentChangesDrawerState = agentChangesDrawerState,
        contextSharingAllowed = isContextSharingExplicitlyAllowed,
        initialChecksums = initialChecksums,
      ).collect { chunk ->
        conversationFlow.emit(chunk)
        // Only ResponseChunk entries count towards timing. For example, if the first ResponseChunk
        // arrives 1.2s after the mark, timeToFirstToken stays at 1.2s, and later chunks are
        // reported with isFirstChunk false and their own elapsed time.
        session.addEntry(chunk)
        if (chunk is SmlConversation.ResponseChunk) {
          val isFirstChunk = timeToFirstToken == null
          if (isFirstChunk) {
            timeToFirstToken = elapsed.elapsedNow()
          }
          // This is overwritten on every chunk, so the completion event carries the metadata of
          // the last ResponseChunk, or null if none arrived.
          lastMetadata = chunk.metadata
          reportChatResponseChunk(chunk, isFirstChunk, elapsed.elapsedNow(), timeToFirstToken, responseMode, project, prompt.isPlanningPrompt)
        }
      }
      // Reached only when the stream ends without throwing, so errored and cancelled turns log no
      // BotResponse event.
      reportChatCompletion(lastMetadata, elapsed.elapsedNow(), timeToFirstToken, responseMode, prompt.isPlanningPrompt)
    }
    catch (c: CancellationException) {
      // User cancelled the request... Or the scope in which we are running canceled our job.
      endedByCancellation = true
      emitOnCancellation(
        conversationFlow = conversationFlow,
        session = session,
        conversationId = lastQuery.conversationId,
        exception = c
      )
      // Rethrown after cleanup so the caller's scope sees the cancellation. The finally block
      // still runs but skips its EndOfMessage.
      throw c
    }
    catch (e: Throwable) { // Catch all declared exceptions using Throwable
      // Errors are turned into an ErrorChunk and not rethrown. The finally block then adds the
      // EndOfMessage, so the stream reads Request, chunks, ErrorChunk, EndOfMessage.
      onError(
        e = e,
        metadata = SmlMetadata.NONE,
        errorHandler = modelProvider.errorHandler,
        conversationFlow = conversationFlow,
        session = session,
        project = project,
        conversationId = lastQuery.conversationId
      )
    }
    finally {
      // This runs on success, on error and on cancellation, so each request is closed by an
      // EndOfMessage carrying the same conversationId. On cancellation, emitOnCancellation has
      // already emitted it.
      if (!endedByCancellation) {
        val eom = SmlConversation.EndOfMessage(lastQuery.conversationId, SmlMetadata.NONE)
        logger.debug("Emitting EOM into the flow... $eom")
        conversationFlow.emit(eom)
        session.addEntry(eom)
      }
    }
  }

  /**
   * Emits a locally provided response to the given query, without calling the model.
   */
  override suspend fun converseAndPersistWithResponse(
    query: String,
    response: String,
    config: GenerationConfig?,
    responseChunkFactory: (conversationId: String) -> SmlConversation.ResponseChunk,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
  ) {
    // Emulate someone asking
    val req = SmlConversation.Request(query)
    // The Request carries only the query text. Its conversationId is passed to
    // responseChunkFactory so that the canned reply and the EndOfMessage share it.
    logger.debug("Emitting user query into the flow... ${req.toString().take(250)}")
    conversationFlow.emit(req)
    session.addEntry(req)

    // No model call happens on this path, and no metrics are reported. Whatever chunk the factory
    // builds is recorded as the response.
    val resp = responseChunkFactory(req.conversationId)
    logger.debug("Emitting local response into the flow... ${resp.toString().take(250)}")
    conversationFlow.emit(resp)
    session.addEntry(resp)

    val eom = SmlConversation.EndOfMessage(req.conversationId, SmlMetadata.NONE, emptyList(), null)
    logger.debug("Emitting EOM into the flow... $eom")
    conversationFlow.emit(eom)
    session.addEntry(eom)
  }

  // Runs one tool directly, without the model, and records it as a full turn: Request,
  // ToolCallChunk, ToolCallResponseChunk, EndOfMessage.
  override suspend fun invokeToolAndPersist(
    tool: Tool<*>,
    args: Map<String, Any?>,
    project: Project,
    displayText: String,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session
  ) {
    val conversationId = generateConversationId()
    val queryChunk = SmlConversation.Request(displayText, conversationId)

    conversationFlow.emit(queryChunk)
    session.addEntry(queryChunk)

    // When the session has no id yet, the turn's conversationId is used as the session id for the
    // invocation.
    val invocationContext = InvocationContext.create(
      project = project,
      sessionId = session.sessionInfo.id ?: conversationId,
      model = chatModelManager().getCurrentChatModelOrDefault(),
      runConfig = RunConfig(),
      generationConfig = GenerationConfig(),
      initialChecksums = session.agentDocumentChecksums,
    )
    val toolContext = ToolContext.create(project, invocationContext)

    // The cast drops the argument type parameter so that the reflectively built argument object
    // can be passed to createHandler.
    @Suppress("UNCHECKED_CAST")
    val toolGeneric = tool as Tool<Any>
    // The untyped args map is converted into an instance of the tool's argument class. The
    // original map is still kept on both chunks.
    val toolArgs = ReflectionUtil.instantiateArgs(tool.argKlass, args)
    val handler = toolGeneric.createHandler(toolContext, toolArgs)
    // A random id links the ToolCallChunk to its ToolCallResponseChunk.
    val toolCallId = UUID.randomUUID().toString()
    val toolCallChunk = SmlConversation.ToolCallChunk(
      conversationId = conversationId,
      toolCallId = toolCallId,
      tool = tool,
      toolHandler = handler,
      args = args,
      metadata = SmlMetadata.NONE,
    )
    conversationFlow.emit(toolCallChunk)
    session.addEntry(toolCallChunk)

    // The handler runs inline in this coroutine, and its response is recorded only after it
    // returns.
    val response = handler.handle()
    // Status text falls back to the error text and then to an empty string. The mime type is
    // guessed from this text, the tool name and the args.
    val status = response.status ?: response.error ?: ""
    val mimeType = guessToolResponseMimeType(status, tool.name, args)
    // Decoding failures are swallowed by runCatching, so a blob that cannot be decoded gives a
    // null image instead of failing the turn. The image key is the hash code of the raw bytes.
    val image = response.blob?.runCatching {
      Attachment.InMemoryImage(
        data.hashCode().toString(),
        null,
        this.mimeType,
        MutableStateFlow(LoadablePainter.Loaded(BitmapPainter(data.decodeToImageBitmap()), data))
      )
    }?.getOrNull()
    // The execution status is matched to Content.FunctionCallResponse.Status by enum name. If no
    // entry has the same name, the status is recorded as ERROR_OCCURRED.
    val toolCallResponseStatus =
      Content.FunctionCallResponse.Status.entries
        .firstOrNull { it.name == response.executionStatus.name }
        ?.toToolCallResponseStatus()
      ?: ChatBotEvent.ToolCallResponse.ToolCallResponseStatus.ERROR_OCCURRED
    val toolCallMetadata = ToolCallMetadata()
    val responseChunk = SmlConversation.ToolCallResponseChunk(
      conversationId = conversationId,
      toolCallId = toolCallId,
      tool = tool,
      args = args,
      response = response,
      responseMimeType = mimeType,
      image = image,
      metadata = SmlMetadata.NONE,
      toolCallMetadata = toolCallMetadata,
      responseStatus = toolCallResponseStatus
    )
    conversationFlow.emit(responseChunk)
    session.addEntry(responseChunk)

    val eom = SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
    conversationFlow.emit(eom)
    session.addEntry(eom)
  }

  /**
   * Emits an error chunk followed by an end-of-message into the flow.
   */
  internal suspend fun emitError(
    request: SmlConversation.Request,
    error: ModelError.Error,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
  ) {
    // Both entries use the request's conversationId, so the error and the closing marker attach to
    // the query that caused them.
    val errChunk = SmlConversation.ErrorChunk(request.conversationId, error, SmlMetadata.NONE)
    conversationFlow.emit(errChunk)
    session.addEntry(errChunk)
    val eom = SmlConversation.EndOfMessage(request.conversationId, SmlMetadata.NONE)
    conversationFlow.emit(eom)
    session.addEntry(eom)
  }

  private suspend fun reportChatResponseChunk(
    chunk: SmlConversation.ResponseChunk,
    isFirstChunk: Boolean,
    elapsed: Duration,
    timeToFirstToken: Duration?,
    responseMode: ResponseMode,
    project: Project,
    isPlanningMode: Boolean,
  ) {
    // Every ResponseChunk is logged. Tool call chunks and tool response chunks get an extra event
    // on top of this one.
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.BotResponseChunk(
        responseChunk = chunk,
        isFirstChunk = isFirstChunk,
        metadata = chunk.metadata,
        timeElapsed = elapsed,
      )
    )

    if (chunk is SmlConversation.ToolCallChunk) {
      reportToolCall(chunk.toolCallId, chunk.tool.name, chunk.metadata)
    }
    if (chunk is SmlConversation.ToolCallResponseChunk) {
      // The handler is rebuilt from the chunk's stored tool, args, response and tool-call
      // metadata, so reportToolCallResponse can inspect its state without the live handler.
      val toolHandler = RestoredToolHandlerFactory.create(
        project,
        chunk.tool,
        chunk.args,
        chunk.response,
        chunk.toolCallMetadata
      )
      reportToolCallResponse(chunk, toolHandler)
    }
  }

  private fun reportToolCall(toolCallId: String, toolName: String, metadata: SmlMetadata?) {
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ToolCallEvent(toolCallId, toolName, metadata ?: SmlMetadata.NONE)
    )
  }

  // Logs a ToolCallFollowUpEvent with status PROPOSED for the given tool call. Null metadata is
  // passed through as is.
  private fun reportToolCallChangeProposed(toolCallId: String, toolName: String, metadata: SmlMetadata?) {
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ToolCallFollowUpEvent(
        toolCallId,
        toolName,
        ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.PROPOSED,
        metadata
      )
    )
  }

  // Tool-specific results are attached only when the handler is a DependencyUpdater whose state is
  // Upgraded. For every other handler or state, toolResult is null.
  private fun reportToolCallResponse(chunk: SmlConversation.ToolCallResponseChunk, toolHandler: ToolHandler) {
    var toolMetrics: ChatBotEvent.ToolCallResponse.ToolCallResult.UpdateDepsRefactoringToolResult? = null
    if (toolHandler is DependencyUpdater) {
      val state = toolHandler.state.value
      if (state is DependencyUpdaterState.UpgradeResult.Upgraded) {
        toolMetrics = ChatBotEvent.ToolCallResponse.ToolCallResult.UpdateDepsRefactoringToolResult(state.artifacts)
      }
    }
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.ToolCallResponse(
        toolCallId = chunk.toolCallId,
        toolName = chunk.tool.name,
        status = chunk.responseStatus,
        metadata = chunk.metadata,
        toolResult = toolMetrics,
      )
    )
  }

  /** Report on completion of chat response */
  private fun reportChatCompletion(
    metadata: SmlMetadata?,
    elapsed: Duration,
    timeToFirstToken: Duration?,
    responseMode: ResponseMode,
    isPlanningMode: Boolean
  ) {
    // Null metadata is logged as SmlMetadata.NONE, and a missing first token as Duration.ZERO. For
    // example, an Agent turn with a planning prompt is logged as PLANNING, and a Chat turn as CHAT
    // whatever the planning flag says.
    MetricsReporter.getInstance().logChatBotEvent(
      ChatBotEvent.BotResponse(
        metadata = metadata ?: SmlMetadata.NONE,
        timeElapsed = elapsed,
        timeToFirstToken = timeToFirstToken ?: Duration.ZERO,
        mode = when (responseMode) {
          ResponseMode.Chat -> ChatBotEvent.BotResponse.ChatMode.CHAT
          ResponseMode.Agent -> if (isPlanningMode) ChatBotEvent.BotResponse.ChatMode.PLANNING else ChatBotEvent.BotResponse.ChatMode.AGENT_MODE
        },
      )
    )
  }

  // Closes a cancelled turn. Cancellations of the two internal exception types get only the
  // EndOfMessage, and all others also get a warning whose text comes from the active model's
  // branding.
  internal suspend fun emitOnCancellation(
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    conversationId: String,
    exception: CancellationException
  ) {
    when {
      // These exception types mark cancellations that the timeline started on purpose, so no
      // warning is shown for them.
      exception is ToolCallFeedbackException || exception is QueuedQuerySentException -> {
        // intentionally cancelled, do not report to user
      }
      else -> {
        // indicate user-cancelled
        val activeModel = chatModelManager().getCurrentChatModelOrDefault()
        val brandingProvider = DefaultBrandingProviderFactory.forModel(activeModel?.config())
        val errChunk = SmlConversation.ErrorChunk(
          conversationId,
          ModelError.Warning(
            title = SmlBundle.message("sml.studiobot.timeline.error.userCancel.title"),
            content = brandingProvider.responseStoppedText,
          ),
          SmlMetadata.NONE
        )
        conversationFlow.emit(errChunk)
        session.addEntry(errChunk)
      }
    }
    val eom = SmlConversation.EndOfMessage(conversationId, SmlMetadata.NONE)
    // tryEmit never suspends, which matters while the coroutine is being cancelled. If the flow's
    // buffer cannot take the value, tryEmit returns false and the EndOfMessage is recorded only in
    // the session.
    conversationFlow.tryEmit(eom)
    session.addEntry(eom)
  }

  /** Emit errors into conversation flow */
  internal suspend fun onError(
    e: Throwable,
    metadata: SmlMetadata,
    errorHandler: ErrorHandler,
    conversationFlow: MutableSharedFlow<SmlConversation>,
    session: Session,
    project: Project,
    conversationId: String
  ) {
    // When the handler does not recognise the exception, a generic error carrying the exception
    // message is used.
    val err = errorHandler.convertExceptionToModelError(e) ?: ModelError.Generic(e.message)
    logger.warn("Model error:", e)
    // Action keys and converted actions are paired by index, so the later filtering has to keep
    // both lists aligned.
    val actions = errorHandler.convertKeysToActions(err.actions).toMutableList()
    // This filter must run before removeIf so that indexes still refer to the unfiltered actions.
    // For example, with keys [A, B], actions [Retry, Feedback] and no feedback support, keys
    // become [A] and actions [Retry], giving one item.
    val keys = err.actions.filterIndexed { i, _ -> metadata.isFeedbackSupported || actions.getOrNull(i) !is SubmitFeedbackAction }
    if (!metadata.isFeedbackSupported) {
      actions.removeIf { it is SubmitFeedbackAction }
    }
    // zip stops at the shorter list, so a key without a converted action, or an action without a
    // key, is dropped.
    val actionItems = keys.zip(actions).map { (key, action) ->
      convertAnActionToActionItem(action, key, project)
    }
    val errorChunk = SmlConversation.ErrorChunk(conversationId, err, metadata, actionItems)
    conversationFlow.emit(errorChunk)
    session.addEntry(errorChunk)

    // Report the error
    MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotResponseError(metadata, e))
  }
}
