package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CyclicExpandWordSearcher
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxHistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxControllerImpl
import com.android.tools.idea.studiobot.MimeType
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import kotlinx.coroutines.flow.mapNotNull
import org.jetbrains.compose.resources.decodeToImageBitmap
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.BotModel
import com.android.studio.ml.bot.BotModelImpl
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.commands.SlashCommandInterpreterV1
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.history.SessionManager
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallApprovals
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.TerminalReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import com.android.studio.ml.bot.AgentRequest
import com.android.studio.ml.bot.AgentRunOption
import com.android.studio.ml.bot.SendUserQueryRequest
import com.android.studio.ml.bot.StageQueryRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.android.studio.ml.bot.action.ChatSessionAction
import com.android.studio.ml.bot.action.RecentChatsController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.runningFold
import com.android.studio.ml.ChatBrandingProvider
import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ModelIssue
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

/**
 * The timeline of one response mode. Queries typed into the box go through the slash commands and then to
 * the model ([SubmitUserQueryJob]); the conversation events that the bot model emits are made into timeline
 * messages by the collector, in the chat session of the signed-in user (or the guest).
 */
open class ComposeTimelineControllerImpl(
  val project: Project,
  parentScope: CoroutineScope,
  final override val responseMode: ResponseMode,
) : ComposeTimelineController(), Disposable {
  val logger: Logger = Logger.getInstance(ComposeTimelineControllerImpl::class.java)
  val scope: CoroutineScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob())
  val edtDispatcher: CoroutineContext = Dispatchers.EDT
  val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance()
  val appSettings: StudioBotAppSettings = StudioBotAppSettings.getInstance()
  val botModel: BotModel = BotModelImpl()
  val commandInterpreter = SlashCommandInterpreterV1()
  val queryAttachmentPreparer = QueryAttachmentPreparer()
  val conversationFlow = MutableSharedFlow<SmlConversation>(extraBufferCapacity = 256)
  val conversationCollector = SmlConversationCollector(userAvatarProvider = { ImageBitmap(1, 1) })

  private val projectProvider = ProjectProvider { project }
  private val sessionManager = SessionManager.getInstance(project)
  private val messages = MutableStateFlow<PersistentList<ComposeMessage>>(persistentListOf())
  private val queryState = MutableStateFlow<CancellableQueryState>(CancellableQueryState.Idle.WithoutPlan)
  private val _queryHistory = MutableStateFlow<List<QueryHistoryEntry>>(emptyList())
  private val _activeSessionInfo = MutableStateFlow<ActiveSessionInfo?>(null)
  private val sessionInfoFlow = MutableStateFlow<SessionInfo?>(null)
  private var session: Session? = null
  private var listeningJob: Job? = null
  /** Completed once the shown session's listener is subscribed to the bot model's events. */
  @Volatile private var listening = CompletableDeferred<Unit>()
  private var queryJob: Job? = null

  /** The query text staged into the box by other features. */
  val stagedQuery = MutableStateFlow<String?>(null)

  /** The model provider whose model answers; set by the tool window's screen (the timeline of a provider). */
  var modelProvider: ModelProvider? = null

  override val activeSessionInfo: StateFlow<ActiveSessionInfo?> = _activeSessionInfo.asStateFlow()

  val queryHistory: StateFlow<List<QueryHistoryEntry>> = _queryHistory.asStateFlow()

  override val timelineState: StateFlow<TimelineState> =
    combine(messages, conversationCollector.isBusyReceiving, queryState) { list, busy, state ->
        TimelineState.Content(list, busy, state)
      }
      .stateIn(scope, SharingStarted.Eagerly, TimelineState.Loading)

  val contextDrawerController: ContextDrawerController by lazy {
    val infoFlow = MutableStateFlow(currentSession().sessionInfo)
    scope.launch { sessionInfoFlow.collect { it?.let { info -> infoFlow.value = info } } }
    ContextDrawerController(project, scope, infoFlow)
  }

  /** The job following the active model provider's issues ([IssuesWatcher]); the latest issue is in [modelIssueState]. */
  var issuesJob: Job? = null
  val _modelIssueState = MutableStateFlow<ModelIssue>(ModelIssue.None)
  val modelIssueState: StateFlow<ModelIssue> = _modelIssueState.asStateFlow()

  /** The branding of the chat's model, following the model chosen ([ChatBrandingChangeHandler]). */
  val brandingProviderFactory = DefaultBrandingProviderFactory
  val brandingProvider = MutableStateFlow(brandingProviderFactory.chatBrandingProvider(ChatModelManager.getInstance().currentChatModel.value?.config()))

  /** The user whose session is shown (sessions are kept per user). */
  private var sessionUserEmail: String? = null

  init {
    scope.launch { conversationCollector.newMessagesFlow.collect { message -> messages.value = messages.value.add(message) } }
    _queryHistory.value = appSettings.queryHistory.value
    // Signing in or out shows the chats of the user then signed in (or the guest's).
    Authenticator.current().authenticationState.drop(1).onEach(AuthStateHandler(this)).launchIn(scope)
    ChatModelManager.getInstance().currentChatModel
      .runningFold<Model?, Pair<Model?, Model?>>(null to null) { (_, previous), current -> previous to current }
      .drop(1)
      .onEach(ChatBrandingChangeHandler(this))
      .launchIn(scope)
    scope.launch { ChunkActionUpdateLoop(this@ComposeTimelineControllerImpl)(this) }
  }

  /** The model provider whose issues the timeline shows: the one it answers with. */
  fun findActiveModelProvider(): ModelProvider? = modelProvider ?: runCatching { ModelProvider.activeModelProvider() }.getOrNull()

  fun updateCurrentStateWithBrandingProvider(provider: ChatBrandingProvider, productChanged: Boolean) {
    if (productChanged) logger.info("The chat's product branding is now ${provider.productName}")
  }

  /** The code-block actions of the messages shown, whose enabled states [ChunkActionUpdateLoop] keeps current. */
  val actionRegistry: List<ChunkAction>
    get() =
      messages.value.flatMap { message -> message.chunks.flatMap { (it as? ComposeChunk.UnifiedMarkdown)?.chunks?.toList() ?: listOf(it) } }
        .flatMap { chunk -> (chunk as? ComposeChunk.Code)?.actions ?: (chunk as? ComposeChunk.Markdown)?.actions ?: emptyList() }

  /** Updates [action]'s presentation and enabled state for [project] (run in a read action). */
  fun getUpdateChunkActionRunnable(project: Project, action: ChunkAction): () -> Unit = {
    val dataContext = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    action.update(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext))
  }

  fun updateCurrentStateWithAuth(state: Authenticator.AuthState) {
    logger.debug("Authentication changed on the ${responseMode.name} timeline: $state")
  }

  /** Shows the newest chat of the user now signed in, when the chat shown is another user's. */
  @Synchronized
  fun updateCurrentSessionWithAuth(state: Authenticator.AuthState) {
    if (state is Authenticator.AuthState.Initializing || state is Authenticator.AuthState.LoggingIn) return
    val shown = session ?: return
    if (sessionUserEmail == user().email) return
    logger.info("Showing the chats of another user instead of session ${shown.sessionInfo.id}")
    session = null
    currentSession()
  }

  private fun user(): SessionManager.User {
    val state = Authenticator.current().authenticationState.value
    return if (Authenticator.AuthState.hasProfileInfo(state)) SessionManager.User.Authenticated((state as Authenticator.AuthState.HasProfileInfo).profileInfo)
    else SessionManager.User.Guest
  }

  /** The chat session shown: the newest of the user's sessions in this mode, or a new one. */
  @Synchronized
  fun currentSession(): Session {
    session?.let { return it }
    val user = user()
    val info = sessionManager.availableSessions(user, responseMode).maxByOrNull { it.lastUpdateTimestamp }
    val opened = info?.let { sessionManager.getSession(user, it) } ?: sessionManager.createSession(user, responseMode, NEW_CHAT_TITLE)!!
    switchTo(opened)
    return opened
  }

  /** Shows [newSession]: its history first, then what the bot model emits. */
  @Synchronized
  fun switchTo(newSession: Session) {
    session = newSession
    sessionUserEmail = user().email
    if (responseMode == ResponseMode.Agent) newSession.sessionInfo.id?.let { ToolCallApprovals.getInstance(project).showsSession(it) }
    sessionInfoFlow.value = newSession.sessionInfo
    updateSessionTopicState(newSession)
    val previous = listeningJob
    previous?.cancel()
    messages.value = persistentListOf()
    listening = CompletableDeferred()
    // The previous session's listener ends (and resets the collector) before this one starts, even
    // when this one is cancelled while waiting (the next listener waits on it in turn).
    listeningJob = scope.launch {
      withContext(NonCancellable) { previous?.join() }
      SessionSwitchHandler(this@ComposeTimelineControllerImpl)(newSession)
    }
  }

  fun updateSessionTopicState(session: Session) {
    _activeSessionInfo.value = ActiveSessionInfo(session.sessionInfo, responseMode, session.entries.value.isEmpty())
  }

  suspend fun loadHistoryThenListenToBotModelEvents(session: Session) {
    conversationCollector.reset()
    val sessionId = session.sessionInfo.id
    for (entry in session.entries.value) conversationCollector.onConversationEvent(entry, projectProvider, sessionId)
    val ready = listening
    conversationFlow.onSubscription { ready.complete(Unit) }.collect { event ->
      conversationCollector.onConversationEvent(event, projectProvider, sessionId)
      if (event is SmlConversation.ResponseChunk) ResponseChunkHandler(this)(event)
    }
  }

  /**
   * Waits until the listener of the session shown is subscribed to the bot model's events, so a turn
   * started now has its events shown (switching sessions starts a new listener).
   */
  suspend fun awaitListening() {
    withTimeoutOrNull(5_000) {
      while (true) {
        val ready = listening
        if (withTimeoutOrNull(50) { ready.await() } != null && ready === listening) return@withTimeoutOrNull
      }
    }
  }

  /** Sends [text] as the user's query, with the box's inline [references]. */
  fun submitQuery(
    text: String,
    references: PersistentList<QueryBoxState.InlineReference> = persistentListOf(),
    images: PersistentList<ImageAttachment> = persistentListOf(),
    attachments: PersistentList<Attachment> = persistentListOf(),
    displayText: String = text,
  ): Job {
    val current = currentSession()
    val provider = modelProvider ?: ModelProvider.activeModelProvider()
    queryState.value = CancellableQueryState.Running.WithoutPlan(provider.displayName())
    val job =
      scope.launch {
        try {
          awaitListening()
          SubmitUserQueryJob(this@ComposeTimelineControllerImpl, current, displayText.trim(), text, images, attachments, references, displayText, provider).run()
        } finally {
          queryState.value = CancellableQueryState.Idle.WithoutPlan
          // A turn that switched sessions (/clear) leaves the new session shown.
          updateSessionTopicState(currentSession())
        }
      }
    queryJob = job
    return job
  }

  /** Puts a staged query (from an IDE feature, through BotToolWindowService) into the query box. */
  fun onStageQueryRequest(request: StageQueryRequest) {
    stagedQuery.value = request.text
  }

  /** Sends a user query an IDE feature asked for, handing the conversation's job to the request. */
  fun onSendUserQueryRequest(request: SendUserQueryRequest) {
    val job = submitQuery(request.query, attachments = request.attachments.toPersistentList(), displayText = request.displayText.ifBlank { request.query })
    request.onJob.complete(job)
  }

  /**
   * Runs the agent of [request]: on the session shown, or on a new session of its own titled by the
   * request's topic, starting from its prompt when it has one.
   */
  fun onAgentRequest(request: AgentRequest): Job {
    val provider = modelProvider ?: ModelProvider.activeModelProvider()
    val target =
      when (val option = request.agentRunOption) {
        AgentRunOption.OnCurrentSession -> currentSession()
        is AgentRunOption.PinnedToSession -> {
          val title = option.sessionTopic ?: extractTitle(request.displayText)
          val created = sessionManager.createSession(user(), responseMode, title) ?: currentSession()
          switchTo(created)
          created
        }
      }
    queryState.value = CancellableQueryState.Running.WithoutPlan(provider.displayName())
    val job =
      scope.launch {
        try {
          awaitListening()
          botModel.runAgent(
            agent = request.agent,
            project = project,
            modelProvider = provider,
            displayText = request.displayText,
            attachments = emptyList(),
            conversationFlow = conversationFlow,
            session = target,
            initialPrompt = request.prompt,
            config = request.config,
            isMarkdown = request.isMarkdown,
          )
        } finally {
          queryState.value = CancellableQueryState.Idle.WithoutPlan
          updateSessionTopicState(currentSession())
        }
      }
    queryJob = job
    return job
  }

  /** Stops the answer being received. */
  fun stop() {
    val job = queryJob ?: return
    if (job.isActive) {
      queryState.value = CancellableQueryState.Stopping("Stopping…")
      job.cancel()
    }
  }

  fun toAttachmentOrNull(reference: QueryReference?): Attachment? {
    if (reference is TerminalReference) return reference.toContextDrawerAttachment()
    val path = (reference as? FileReference)?.path ?: return null
    return LocalFileSystem.getInstance().findFileByPath(path)?.toContextDrawerAttachment(project, null, true)
  }

  /** A new chat session of the user shown, titled [title]; not yet shown. */
  fun newSession(title: String): Session? = sessionManager.createSession(user(), responseMode, title)

  fun clearHistory() {
    val user = user()
    sessionManager.createSession(user, responseMode, NEW_CHAT_TITLE)?.let { switchTo(it) }
  }

  /** A recent-chats popup for this timeline: the user's chats of this mode; choosing one opens it here. */
  fun createRecentChatsController(onDismissed: () -> Unit = {}): RecentChatsController =
    RecentChatsController(
      project = project,
      applicationCoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])),
      backgroundDispatcher = Dispatchers.Default,
      foregroundDispatcher = edtDispatcher,
      user = user(),
      studioBotModel = responseMode,
      sessionManager = sessionManager,
      activeSessionInfo = activeSessionInfo,
      onChatSessionAction = { action ->
        onChatSessionAction(action)
        if (action !is ChatSessionAction.Deleted) onDismissed()
      },
    )

  /** Does what the user chose in the recent-chats popup: a new chat, another chat, or a chat deleted. */
  fun onChatSessionAction(action: ChatSessionAction) {
    when (action) {
      is ChatSessionAction.CreateNew -> clearHistory()
      is ChatSessionAction.SwitchTo -> sessionManager.getSession(user(), action.sessionInfo)?.let { switchTo(it) }
      // The chat shown was deleted: a new one takes its place.
      is ChatSessionAction.Deleted -> if (action.wasActive) clearHistory()
      ChatSessionAction.Dismissed -> Unit
    }
  }

  /** Shows the timeline of [mode] in the tool window. */
  fun setChatMode(mode: ComposeTimelineMode) {
    logger.info("Chat mode $mode requested on the ${responseMode.name} timeline")
    ComposeChatToolWindowController.getInstance(project).chatMode.value = mode
  }

  fun getAgentForSession(sessionId: String?): Agent =
    LlmAgent(tools = if (responseMode == ResponseMode.Agent) ToolsProvider.getTools(project) else emptySet())

  suspend fun converseWithNotification(project: Project, block: suspend () -> Unit) = block()

  suspend fun converseAndPersist(
    queryText: String,
    modelProvider: ModelProvider,
    displayText: String,
    attachments: List<Attachment>,
    referencesRanges: List<TextRange>,
    session: Session,
    agent: Agent,
  ) =
    botModel.converseAndPersist(
      query = queryText,
      project = project,
      contextDrawerState = contextDrawerController.state,
      modelProvider = modelProvider,
      displayText = displayText,
      attachments = attachments,
      inlineReferenceRanges = referencesRanges,
      config = null,
      conversationFlow = conversationFlow,
      session = session,
      responseMode = responseMode,
      agent = agent,
      agentChangesDrawerState = if (responseMode == ResponseMode.Agent) AgentChangesDrawerState.getInstance(project) else null,
    )

  suspend fun invokeTool(result: InterpreterResult.InvokeTool, displayText: String, session: Session) =
    botModel.invokeToolAndPersist(result.tool, result.args, project, displayText, conversationFlow, session)

  fun updateQueryHistory(history: List<QueryHistoryEntry>) {
    _queryHistory.value = history
    queryBoxController.setHistory(history)
  }

  /** How much of the model's context window the chat shown uses, once a request has been sent. */
  val contextUsage: StateFlow<ContextUsageV1?> =
    combine(sessionInfoFlow, SessionContextUsage.getInstance(project).usage) { info, usage -> info?.id?.let { usage[it] } }
      .stateIn(scope, SharingStarted.Eagerly, null)

  /** The query box: its text with the @-reference chips, the @-completion and the query history. */
  val queryBoxController: QueryBoxControllerImpl by lazy {
    QueryBoxControllerImpl(
      project,
      QueryBoxState(),
      sessionInfoFlow.mapNotNull { it?.id },
      scope,
      edtDispatcher,
      Dispatchers.Default,
      CompletionPopupController.create(scope, ReferenceLookupProvider.all(), project, null, Dispatchers.Default),
      ::QueryBoxHistoryPopupController,
      CyclicExpandWordSearcher(),
    ).also { it.setHistory(queryHistory.value) }
  }

  init {
    // The box's state is made with the controller, before any screen or history update reads it.
    queryBoxController
    appSettings.queryHistory.onEach(QueryHistoryHandler(this)).launchIn(scope)
  }

  private val _queryImages = MutableStateFlow<PersistentList<ImageAttachment>>(persistentListOf())

  /** The images attached to the query being written. */
  val queryImages: StateFlow<PersistentList<ImageAttachment>> = _queryImages.asStateFlow()

  /** Attaches the image file at [path] to the query being written. */
  fun attachImage(path: java.nio.file.Path) {
    val bytes = java.nio.file.Files.readAllBytes(path)
    val mimeType = if (path.toString().lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }) MimeType.JPEG else MimeType.PNG
    val painter = runCatching { LoadablePainter.Loaded(BitmapPainter(bytes.decodeToImageBitmap()), bytes) }.getOrElse { LoadablePainter.Failed(it) }
    _queryImages.value = _queryImages.value.add(Attachment.InMemoryImage(path.toString(), path, mimeType, MutableStateFlow(painter)))
  }

  fun removeImage(index: Int) {
    if (index in _queryImages.value.indices) _queryImages.value = _queryImages.value.removeAt(index)
  }

  /** Sends what the query box holds (its text, chips and images) and empties it; null when there is no text. */
  fun submitQueryBox(): Job? {
    val state = queryBoxController.queryBoxState
    val text = state.textFieldState.text.toString()
    if (text.isBlank()) return null
    val job = submitQuery(text, state.inlineReferences.toPersistentList(), _queryImages.value)
    queryBoxController.resetTextField()
    queryBoxController.resetCompletionState(false)
    _queryImages.value = persistentListOf()
    return job
  }

  fun updateQueryStateOnNewResponseChunk(chunk: SmlConversation.ResponseChunk) {
    val state = queryState.value
    val modelName = chunk.metadata.modelDisplayName
    if (state is CancellableQueryState.Running && modelName != null) {
      queryState.value = CancellableQueryState.Running.WithoutPlan(modelName)
    }
  }

  /** Queued queries are not kept in this timeline, so there is never a next one to send. */
  fun sendNextQueuedMessageIfNecessary(chunk: SmlConversation.ResponseChunk) {}

  override fun dispose() {
    conversationCollector.dispose()
    scope.cancel()
  }

  private companion object {
    const val NEW_CHAT_TITLE = "New chat"
  }
}
