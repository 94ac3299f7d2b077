/*
 * Runs the agent chat panel for one project: it builds the sub-controllers around the conversation
 * that ActiveConversationOrchestrator marks as active, turns UI events and project-bus requests
 * into conversation operations, and publishes one TrajectoryUiState. Conversation data moves from
 * ConversationManager and the orchestrator through combine pipelines on the default dispatcher,
 * into conversationUiState and contextUsageUiState, and then into uiState. All of these pipelines
 * start eagerly in the supplied scope. Property initializers and the two init blocks run in
 * declaration order, and many fields read the fields declared above them, so reordering them can
 * break construction. Most handlers return at once and launch their work into coroutineScope: IDE
 * UI calls run on edtDispatcher and the rest on defaultDispatcher.
 */
package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.conversations.PlannerState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.controller.planning.PlanningBannerController
import com.google.studiobot.controller.planning.PlanningModeV2Manager
import com.google.studiobot.controller.querybox.QueryBoxController
import com.google.studiobot.controller.querybox.navigate
import com.google.studiobot.controller.querybox.toSdkCategory
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.ui.ContextUsageUiState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TierBadgeEvent
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.InMemoryBlob
import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.google.studiobot.ui.querybox.QueryBoxState.InlineReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.platform.util.coroutines.flow.mapStateIn
import java.awt.datatransfer.StringSelection
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Controller responsible for managing the Trajectory UI.
 */
class TrajectoryTimelineController(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  internal val controllerId: String = "TOOL_WINDOW",
  modelProviders: Iterable<ModelApiProvider> = ModelApiProvider.EP_NAME.extensionList,
  private val contextSharingSettingProvider: ContextSharingSettingProvider? =
    ContextSharingSettingProvider.firstOrNull(),
  initialConversationId: String? = null,
  settings: () -> StudioBotSettings = { StudioBotSettings.getInstance() },
  modelSetManager: () -> ModelSetManager? = { ModelSetManager.getInstance() },
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  private val tierBadgePresenter: TierBadgePresenter? = TierBadgePresenter.firstOrNull(),
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val hideToolWindow: () -> Unit = {
    ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.hide()
  },
  private val geminiApiStatusProvider: GeminiApiStatusProvider = GeminiApiStatusProvider.getInstance(),
) : Disposable {

  private val conversationManager = ConversationManager.getInstance(project)
  private val draftService = ConversationDraftService.getInstance(project)

  private val logger = Logger.getInstance(TrajectoryTimelineController::class.java)
  // A null deprecation policy counts as supported. Only an explicit false from isServiceSupported
  // marks the service unsupported, because null != false evaluates to true.
  private val isGeminiServiceSupportedFlow =
    geminiApiStatusProvider.deprecationPolicyFlow.map { it?.isServiceSupported() != false }

  // Orchestrator that manages the current conversationId related state and events
  internal val conversationOrchestrator =
    ActiveConversationOrchestrator(
      conversationManager,
      coroutineScope,
      initialConversationId,
    )

  // A StateFlow that follows the orchestrator's active conversation. It holds null while no
  // conversation, or no conversation state, is active.
  private val activeTrajectory: StateFlow<Trajectory?> =
    conversationOrchestrator.activeConversation.mapStateIn(coroutineScope) {
      it?.state?.trajectory
    }

  // Created after activeTrajectory because it receives both the active id and the trajectory flow,
  // and initializers run top to bottom.
  private val queryBoxController =
    QueryBoxController.create(
      project,
      coroutineScope,
      conversationOrchestrator.activeConversationId,
      activeTrajectory,
      edtDispatcher,
      defaultDispatcher,
    )

  private val markdownUiStateMapper =
    MarkdownUiStateMapper(MarkdownProcessorService.getInstance(project))

  // Kept in step with the visible timeline on every conversationUiState emission, and emptied in
  // dispose.
  val toolPresenterStore = ToolPresenterStoreImpl(project)

  private val referenceIconResolver = IdeReferenceIconResolver(project)

  // This mapper reads the global StudioBotFlags instance directly, not the injected studioBotFlags
  // provider.
  private val timelineUiStateMapper =
    TimelineUiStateMapper(
      markdownUiStateMapper,
      StudioBotFlags.getInstance(),
      referenceIconResolver,
    )

  // The three lambdas send the banner's open, proceed and dismiss actions back to this
  // controller's plan methods, each keyed by conversation id.
  private val planningBannerController =
    PlanningBannerController.create(
      project,
      coroutineScope,
      markdownUiStateMapper,
      ::openUrl,
      studioBotFlags,
      conversationOrchestrator.activeConversation.mapStateIn(coroutineScope) { it?.conversation },
      project.service<PlanningModeV2Manager>(),
      { conversationId ->
        openImplementationPlan(conversationId)
      },
      { conversationId ->
        proceedWithImplementationPlan(conversationId)
      },
      { conversationId ->
        dismissImplementationPlan(conversationId)
      },
    )

  // The selection handler watches the active conversation's metadata. When the user picks a model,
  // it reconfigures whichever conversation is active at that moment with default RunConfig and
  // agent GenerationConfig. If nothing is active, the safe call makes it do nothing.
  private val modelPickerController =
    ModelPickerController(
      project,
      coroutineScope,
      AgentWindowSelectionHandler(
        conversationOrchestrator.activeConversation.mapStateIn(coroutineScope) {
          it?.state?.metadata
        },
        { modelApi ->
          coroutineScope.launch {
            conversationOrchestrator.activeConversation.value?.conversation?.configureWith(
              modelApi,
              RunConfig(),
              GenerationConfig.defaultForAgent(),
            )
          }
        },
        coroutineScope,
      ),
      settings,
      modelProviders,
      modelSetManager,
    )

  // Banner providers come from the extension point. The selected-model flow lets banners react to
  // the current model choice.
  private val timelineBannerController =
    TimelineBannerController(
      project,
      coroutineScope,
      markdownUiStateMapper,
      ::openUrl,
      TimelineBannerProvider.EP_NAME.extensionList,
      modelPickerController.selectedModel,
    )

  // Decides which screen is shown. uiState hands every combined value to its computeUiState.
  private val trajectoryScreenMachine =
    TrajectoryScreenMachine(
      coroutineScope,
      modelProviders,
      contextSharingSettingProvider,
      queryBoxController.queryBoxState,
    )

  // Without a presenter, the badge is a constant default state and never changes.
  private val tierBadgeStateFlow: Flow<TierBadgeUiState> =
    tierBadgePresenter?.state(coroutineScope, modelPickerController.selectedModel)
      ?: flowOf(TierBadgeUiState())

  // Runs before permissionsApprovalController and the later fields are initialized. Any
  // handleRequest path must therefore rely only on fields declared above this point.
  init {
    // Mark initial conversation as seen by user
    initialConversationId?.let { id ->
      ConversationStatusCheckinService.getInstance(project).clearStatus(id)
    }

    // Routes requests from the project-wide bus through handleRequest for as long as
    // coroutineScope lives.
    coroutineScope.launch(defaultDispatcher) {
      TrajectoryRequestEventBus.getInstance(project).requests.collect { handleRequest(it) }
    }
  }

  // Its uiState feeds both conversationUiState, for tool presenters and the timeline, and the
  // top-level uiState.
  private val permissionsApprovalController =
    PermissionsApprovalController(
      project,
      coroutineScope,
      conversationOrchestrator.activeConversation,
      defaultDispatcher,
    )

  // Any change in the four sources rebuilds the whole conversation UI state on the default
  // dispatcher. Because sharing is eager, value is usable at once and starts as an empty top bar
  // and timeline.
  private val conversationUiState: StateFlow<ConversationUiState> =
    combine(
        conversationManager.conversationsState,
        conversationOrchestrator.activeConversation,
        permissionsApprovalController.uiState,
        ConversationStatusCheckinService.getInstance(project).pendingStatusConversationsFlow,
      ) { state, selectedConversationWithState, permissionsApprovalState, pendingConversations ->
        createConversationUiState(
          /* conversationList = */ if (state is ConversationsState.Loaded) {
            // The selected conversation's state holds its newest metadata (a rename shows at once).
            state.conversations.map { c -> selectedConversationWithState?.state?.metadata?.takeIf { it.id == c.id } ?: c.metadata.value }
          } else {
            // While conversations are loading or failed, the top bar gets an empty list.
            emptyList()
          },
          /* selectedConversation = */ selectedConversationWithState?.conversation,
          /* selectedConversationState = */ selectedConversationWithState?.state,
          /* permissionsApprovalUiState = */ permissionsApprovalState,
          pendingConversations,
        )
      }
      .flowOn(defaultDispatcher)
      .stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        ConversationUiState(TopBarUiState(), TimelineUiState()),
      )

  // Recomputed whenever the active conversation or the selected model changes. Either one may be
  // null, and the mapper receives both as they are.
  private val contextUsageUiState: StateFlow<ContextUsageUiState> =
    combine(
        conversationOrchestrator.activeConversation,
        modelPickerController.selectedModel,
      ) { selectedConversation, selectedModel ->
        ContextUsageUiStateMapper.map(selectedConversation?.state, selectedModel)
      }
      .flowOn(defaultDispatcher)
      .stateIn(coroutineScope, SharingStarted.Eagerly, ContextUsageUiState())

  // Treats whitespace and non-breaking spaces as trimmable. The same predicate trims reference
  // text, query ends and edited queries.
  private val isTrimmable: (Char) -> Boolean = { it.isWhitespace() || it == '\u00a0' }

  // Maps the selected conversation to timeline state, reconciles the tool presenter store as a
  // side effect, and builds the top bar. It runs on every combined emission, so the reconciliation
  // runs that often too.
  private suspend fun createConversationUiState(
    conversationList: List<ConversationMetadata>,
    selectedConversation: Conversation?,
    selectedConversationState: ConversationState?,
    permissionsApprovalUiState: PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
    pendingConversations: Set<String> = emptySet(),
  ): ConversationUiState {
    val timelineState =
      timelineUiStateMapper.map(
        selectedConversation?.id,
        selectedConversationState,
        ::openUrl,
        permissionsApprovalUiState,
      )

    // Reconcile tool presenter store with the latest visible timeline state.
    val visibleToolCalls =
      selectedConversationState?.trajectory?.let { collectVisibleToolCallKeys(it) } ?: emptySet()
    // With a selected conversation, presenters are reconciled against its trajectory, user
    // requests and approval state. With none selected, every presenter is evicted so none outlives
    // the selection.
    if (selectedConversationState != null) {
      toolPresenterStore.reconcileVisiblePresenters(
        selectedConversationState.trajectory.id,
        selectedConversationState.trajectory.timelineSteps,
        visibleToolCalls,
        selectedConversationState.userRequests,
        permissionsApprovalUiState,
      )
    } else {
      toolPresenterStore.evictAllPresenters()
    }

    return ConversationUiState(
      TopBarUiStateMapper.map(
        conversationList,
        selectedConversation?.id,
        when {
          // Every controller other than the tool window, and every controller when the tab flag is
          // off, hides the button. For example, controllerId "EDITOR_TAB" always gives HIDDEN.
          // Otherwise the button is enabled only once the timeline has at least one step.
          !studioBotFlags().isAgentEditorTabEnabled || controllerId != "TOOL_WINDOW" ->
            OpenInNewTabButtonState.HIDDEN
          selectedConversationState?.trajectory?.timelineSteps?.isNotEmpty() == true ->
            OpenInNewTabButtonState.ENABLED
          else -> OpenInNewTabButtonState.DISABLED
        },
        studioBotFlags().isAgentEditorTabEnabled && controllerId == "TOOL_WINDOW",
        pendingConversations,
        controllerId != "TOOL_WINDOW",
      ),
      timelineState,
    )
  }

  // Reads a snapshot of uiState. It is false during Initializing or on any non-timeline screen,
  // even if the orchestrator already has that id active.
  fun isShowingConversation(id: String): Boolean {
    val uiState = uiState.value
    return (uiState is TrajectoryUiState.Timeline) &&
      uiState.timelineState.selectedConversationId == id
  }

  // Handles requests from the project bus. Each branch starts its work and returns without waiting
  // for it.
  fun handleRequest(request: TrajectoryRequestEvent) {
    when (request) {
      is TrajectoryRequestEvent.SelectConversation -> selectConversation(request.conversationId)
      is TrajectoryRequestEvent.SelectConversationAndSubmitQuery -> {
        // Selection happens at once. The query targets the conversation fetched by the requested
        // id, not the active one, so it still goes to that conversation if the selection changes
        // meanwhile.
        selectConversation(request.conversationId)
        coroutineScope.launch(defaultDispatcher) {
          val conversation = conversationManager.getConversation(request.conversationId)
          if (conversation == null) {
            logger.error(
              "submitQuery called with unknown conversation ${request.conversationId}. query=${request.query}"
            )
            return@launch
          }

          // Without a blob factory, the request's attachments are dropped. An error is logged only
          // when there were attachments to lose.
          val blobFactory =
            conversation.getBlobFactory().also {
              if (it == null && request.blobs.isNotEmpty()) {
                logger.error(
                  "BlobFactory is null, attachments will be dropped for conversation ${conversation.id}"
                )
              }
            }

          // Each in-memory blob is converted through the conversation's own factory, in order.
          val blobs =
            blobFactory?.let { factory -> request.blobs.map { factory.fromInMemoryBlob(it) } }
              ?: emptyList()

          submitQueryToConversation(
            conversation = conversation,
            query = request.query,
            blobs = blobs,
            payloads = request.payloads,
          )
        }
      }
      is TrajectoryRequestEvent.AddCodeReference ->
        coroutineScope.launch(edtDispatcher) { queryBoxController.handleAddCodeReference(request) }
      is TrajectoryRequestEvent.MoveToNextConversation -> moveConversation(1)
      is TrajectoryRequestEvent.MoveToPreviousConversation -> moveConversation(-1)
      is TrajectoryRequestEvent.CreateNewConversation -> createNewConversation()
      is TrajectoryRequestEvent.CycleConversations -> cycleConversations()
    }
  }

  // Rebuilds an in-memory blob with the conversation's factory from its bytes and mime type.
  private suspend fun BlobFactory.fromInMemoryBlob(blob: InMemoryBlob): Blob =
    createBlob(blob.data, blob.mimeType)

  // Handles events from the panel UI. Long-running work is launched into coroutineScope, so the
  // caller never blocks.
  fun handleEvent(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.SubmitQuery ->
        event.query?.let {
          coroutineScope.launch(defaultDispatcher) { submitQueryOnCurrentConversation(it) }
        } ?: submitQueryFromUi()
      is TrajectoryEvent.StopGeneration -> stopQuery()
      is TrajectoryEvent.CreateNewConversation -> createNewConversation()
      is TrajectoryEvent.CreateNewConversationInNewTab -> createNewConversationInNewTab()
      is TrajectoryEvent.SelectConversation -> selectConversation(event.conversationId)
      is TrajectoryEvent.OpenInNewTab -> openInNewTab(event.conversationId)
      is TrajectoryEvent.OpenInNewTabFromToolWindow -> {
        // The tab is opened first. The tool window is hidden on the EDT afterwards, because
        // hideToolWindow calls the window manager.
        openInNewTab(event.conversationId)
        coroutineScope.launch(edtDispatcher) { hideToolWindow() }
      }
      is TrajectoryEvent.OpenUrl -> openUrl(event.url)
      is TrajectoryEvent.DeleteConversation -> deleteConversation(event.conversationId)
      is TrajectoryEvent.RenameConversation ->
        renameConversation(event.conversationId, event.newTitle)
      is TrajectoryEvent.Compress ->
        coroutineScope.launch(defaultDispatcher) { submitQueryOnCurrentConversation("/compress --old") }
      is TrajectoryEvent.EditQuery -> editQuery(event.query)
      is TrajectoryEvent.ConversationPresented -> {
        // Clears the seen-status of a conversation once the UI has shown it.
        ConversationStatusCheckinService.getInstance(project)
          .clearStatus(event.conversationId)
      }
      is TrajectoryEvent.RetryConversationLoad -> {
        conversationManager.retryLoad()
      }
      is TrajectoryEvent.TierBadge ->
        when (val tierBadgeEvent = event.event) {
          is TierBadgeEvent.OpenUrl -> openUrl(tierBadgeEvent.url)
          is TierBadgeEvent.UpgradeClick -> tierBadgePresenter?.onUpgradeClick(tierBadgeEvent.url)
        }
      is TrajectoryEvent.ModelPicker -> {
        // TriggerSetup events are not forwarded to the model picker.
        if (event.event !is ModelPickerEvent.TriggerSetup) {
          modelPickerController.handleEvent(event.event)
        }
      }
      is TrajectoryEvent.Banner -> {
        // Every banner event goes to both controllers, and each one acts on the events it
        // recognises.
        planningBannerController.handleEvent(event.event)
        timelineBannerController.handleEvent(event.event)
      }
      is TrajectoryEvent.OpenImagePreview -> openImagePreviewInEditor(event.blob)
      is TrajectoryEvent.PermissionsApproval -> permissionsApprovalController.handleEvent(event.event)
      is TrajectoryEvent.NavigateToReference -> event.reference.navigate(project)
      is TrajectoryEvent.CompletionPopup -> queryBoxController.handleCompletionPopupEvent(event.event)
      is TrajectoryEvent.QueryBox -> queryBoxController.handleQueryBoxEvent(event.event)
      is TrajectoryEvent.CopyCode -> copyCode(event.code)
      is TrajectoryEvent.ContextSharingApproved,
      is TrajectoryEvent.CancelOnboarding,
      is TrajectoryEvent.OnboardingAction -> Unit // Not handled by this controller
    }
  }

  // Asks the orchestrator for an empty conversation instead of creating one here.
  private fun createNewConversation() {
    conversationOrchestrator.selectConversation(ConversationSelection.EmptyConversation)
  }

  // Works only when the conversation list is loaded. Before then the request is ignored without
  // any log.
  private fun createNewConversationInNewTab() {
    coroutineScope.launch(defaultDispatcher) {
      val conversationState = conversationManager.conversationsState.value
      if (conversationState is ConversationsState.Loaded) {
        val emptyConversation = conversationManager.getOrCreateEmptyConversation()
        openInNewTab(emptyConversation.id)
      }
    }
  }

  // The conversation is marked as seen as soon as it is selected, just as in handleRequest.
  private fun selectConversation(conversationId: String) {
    conversationOrchestrator.selectConversation(
      ConversationSelection.ExistingConversation(conversationId)
    )
    // Mark the conversation as seen by the user
    ConversationStatusCheckinService.getInstance(project).clearStatus(conversationId)
  }

  // Opens the conversation through the registered new-tab action on the EDT. If the action id is
  // not registered, the request is logged and dropped.
  private fun openInNewTab(conversationId: String) {
    coroutineScope.launch(edtDispatcher) {
      val newTabAction =
        ActionManager.getInstance().getAction("com.google.studiobot.container.trajectory.NewTrajectoryTabAction")
      if (newTabAction == null) {
        logger.warn("Couldn't find Action to open Conversation in tab, dropping request for: $conversationId")
        return@launch
      }

      // The action reads only the conversation id and the project. Every other data key resolves
      // to null.
      val dataContext = DataContext { dataId ->
        when (dataId) {
          TrajectoryDataKeys.OpenTab.CONVERSATION_ID_KEY.name -> conversationId
          CommonDataKeys.PROJECT.name -> project
          else -> null
        }
      }

      // No presentation and no input event are passed. The place string tells the action where the
      // request came from.
      val event =
        AnActionEvent.createEvent(
          newTabAction,
          dataContext,
          null,
          "TrajectoryUi.RecentsMenu.Item.Actions",
          ActionUiKind.NONE,
          null,
        )

      ActionUtil.performAction(newTabAction, event)
    }
  }

  // Switches to the next running conversation after the current one in sorted order, wrapping to
  // the first running one. Example: with sorted [A,B,C,D], running indices [0,3] and current B
  // (index 1), it selects D. With current D, no running index exceeds 3, so it selects A.
  private fun cycleConversations() {
    val conversations =
      (conversationManager.conversationsState.value as? ConversationsState.Loaded)
        ?.conversations
        ?.sortedByState() ?: return
    val selectedConversationId = conversationOrchestrator.activeConversationId.value

    if (conversations.isEmpty()) return

    // The index is -1 when nothing is selected or when the selected id is missing from the loaded
    // list.
    val currentIndex =
      if (selectedConversationId != null) {
        conversations.indexOfFirst { it.id == selectedConversationId }
      } else {
        -1
      }

    // Holds indices into the sorted list, in ascending order, so firstOrNull finds the nearest
    // running conversation after the current one.
    val runningIndices = conversations.indices.filter { conversations[it].status.isRunning }
    var desiredIndex =
      if (runningIndices.isNotEmpty()) {
        if (currentIndex != -1) {
          runningIndices.firstOrNull { it > currentIndex } ?: runningIndices.first()
        } else {
          runningIndices.first()
        }
      } else {
        -1
      }

    // Without another running conversation, switch between the first two conversations.
    if (desiredIndex == currentIndex || desiredIndex == -1) {
      // If the only running conversation is the current one, or none is running, it toggles
      // between the first two. A current index of 0 gives 1, and any other index, including -1,
      // gives 0. With fewer than two conversations nothing happens.
      if (conversations.size < 2) return
      desiredIndex = if (currentIndex == 0) 1 else 0
    }

    selectConversation(conversations[desiredIndex].id)
  }

  // Moves the selection by indexDelta in sorted order without wrapping. Example: with 5
  // conversations and the current one at index 4, a delta of +1 is clamped to 4, which equals the
  // current index, so nothing changes.
  private fun moveConversation(indexDelta: Int) {
    val conversations =
      (conversationManager.conversationsState.value as? ConversationsState.Loaded)
        ?.conversations
        ?.sortedByState() ?: return
    val selectedConversationId = conversationOrchestrator.activeConversationId.value

    if (conversations.isEmpty()) return

    val currentIndex =
      if (selectedConversationId != null) {
        conversations.indexOfFirst { it.id == selectedConversationId }
      } else {
        -1
      }

    // With no selection, or a selection missing from the list, there is no base position, so the
    // request is ignored.
    if (currentIndex == -1) return

    val desiredIndex = (currentIndex + indexDelta).coerceIn(0, conversations.size - 1)

    if (desiredIndex == currentIndex) return

    selectConversation(conversations[desiredIndex].id)
  }

  private fun deleteConversation(conversationId: String) {
    // Evaluated on the calling thread before the coroutine starts. The stored flag is read at each
    // call, so checking "don't ask" takes effect on the next delete.
    val needsConfirmation =
      !ApplicationManager.getApplication().isUnitTestMode &&
        !PropertiesComponent.getInstance().getBoolean(STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY, false) &&
        !SystemInfo.isLinux

    coroutineScope.launch {
      // Confirmation is skipped in unit tests, on Linux, or once the user checks "Don't ask again"
      if (needsConfirmation) {
        // The dialog is shown on the EDT, and the coroutine suspends until the user answers.
        // Declining abandons the deletion.
        val result =
          withContext(edtDispatcher) {
            buildDeleteConversationConfirmationDialog()
              .icon(AllIcons.General.QuestionDialog)
              .ask(project)
          }

        if (!result) return@launch
      }

      conversationManager.deleteConversation(conversationId)
    }
  }

  // Looks up and renames the conversation off the UI thread. A missing id only logs a warning.
  private fun renameConversation(conversationId: String, newTitle: String) {
    coroutineScope.launch(defaultDispatcher) {
      try {
        val conversation = conversationManager.getConversation(conversationId)

        if (conversation == null) {
          logger.warn("Could not find conversation $conversationId to rename")
          return@launch
        }

        conversation.rename(newTitle)
      } catch (e: CancellationException) {
        // Cancellation is rethrown so scope cancellation keeps propagating. Only other failures
        // are logged as errors.
        throw e
      } catch (ex: Exception) {
        logger.error("Failed to rename conversation $conversationId to '$newTitle'", ex)
      }
    }
  }

  private fun String.trimSpaces() = trim(isTrimmable)

  // Removes outer spaces from each inline reference and from the whole query while keeping
  // reference ranges valid. Example: " hi @Foo  " with a reference at 4..9 ("@Foo ") becomes " hi
  // @Foo " with the reference at 4..8. Trimming one leading and one trailing space then gives "hi
  // @Foo" with the reference at 3..7.
  private fun trimReferences(text: String, references: List<InlineReference>): TrimmedQuery {
    // Sorting by start lets one left-to-right pass reject overlaps by comparing each start with
    // the end already consumed.
    val sortedReferences = references.sortedBy { it.range.start }

    val tempTextBuilder = StringBuilder()
    val tempReferences = mutableListOf<InlineReference>()
    var currentInputIndex = 0

    for (reference in sortedReferences) {
      val start = reference.range.start
      val end = reference.range.end

      // Skip references that overlap, fall outside the text or are malformed.
      if (start < currentInputIndex || end > text.length || start > end) continue

      // If the text at the range no longer matches the reference's stored text, the reference is
      // skipped. Its span is not consumed, so it is later copied as plain text.
      val expectedReferenceText = text.substring(start, end)
      if (expectedReferenceText != reference.text) continue

      tempTextBuilder.append(text.substring(currentInputIndex, start))
      val newReferenceText = reference.text.trimSpaces()

      // New offsets are measured in the rebuilt text. Each earlier reference may have shrunk, so
      // the original offsets no longer apply.
      val newRefStart = tempTextBuilder.length
      tempTextBuilder.append(newReferenceText)
      val newRefEnd = tempTextBuilder.length

      tempReferences.add(
        reference.copy(range = TextRange(newRefStart, newRefEnd), text = newReferenceText)
      )

      // Advances past the whole original span, including any spaces trimmed from the reference, so
      // those spaces are not copied again.
      currentInputIndex = end
    }

    // Append any remaining part of the original text after the last processed reference.
    if (currentInputIndex < text.length) {
      tempTextBuilder.append(text.substring(currentInputIndex))
    }

    val tempFinalQueryStringBuilder = tempTextBuilder.toString()
    val initialTrimmedQueryText = tempFinalQueryStringBuilder.trimStart(isTrimmable)

    // Every reference offset is shifted left by this count to match the text after trimStart.
    val removedLeadingSpacesCount = tempFinalQueryStringBuilder.length - initialTrimmedQueryText.length
    val finalTrimmedQueryText = initialTrimmedQueryText.trimEnd(isTrimmable)

    // Offsets are clamped to the trimmed text, and any reference left empty or starting past the
    // end is dropped.
    val finalReferences =
      tempReferences.mapNotNull { ref ->
        val newStart = (ref.range.start - removedLeadingSpacesCount).coerceAtLeast(0)
        val newEnd = (ref.range.end - removedLeadingSpacesCount).coerceAtLeast(0)

        val clampedNewEnd = newEnd.coerceAtMost(finalTrimmedQueryText.length)

        // Only add if it has a positive length
        if (newStart < finalTrimmedQueryText.length && clampedNewEnd > newStart) {
          ref.copy(range = TextRange(newStart, clampedNewEnd))
        } else {
          null // This reference is now invalid or empty, drop it.
        }
      }

    return TrimmedQuery(finalTrimmedQueryText, finalReferences)
  }

  // Holds the trimmed query text and the references, with ranges relative to that text.
  private data class TrimmedQuery(val text: String, val references: List<InlineReference>)

  // Reads the text, references and image attachments first, then clears the query box. Reading
  // them after the reset would submit an empty prompt.
  private fun submitQueryFromUi() {
    val rawQueryText = queryBoxController.queryBoxState.textFieldState.text.toString()
    val rawReferences = queryBoxController.queryBoxState.inlineReferences.toList()
    /**
     * Reference positions come from the trimmed text, so they index into the submitted query
     * string.
     */
    val (query, references) = trimReferences(rawQueryText, rawReferences).let {
        it.text to
          it.references.map { reference ->
            UserQueryStep.UserQueryPayload.Reference(
              reference.referencedItem.detailedName,
              reference.range.start,
              reference.range.end,
              reference.referencedItem.shortName,
              reference.referencedItem.detailedName,
              reference.referencedItem.category.toSdkCategory(),
            )
          }
      }
    /**
     * Copied to a list before clear(), because the live attachment collection is emptied right
     * after.
     */
    val attachments = queryBoxController.queryBoxState.imageAttachments.toList()
    // Clear the UI state immediately as we are ready to submit this prompt
    queryBoxController.resetTextField()
    queryBoxController.queryBoxState.imageAttachments.clear()

    /**
     * By now the query box is already cleared, so without an active conversation the prompt is
     * logged and not restored.
     */
    val conversation = conversationOrchestrator.activeConversation.value?.conversation
    if (conversation == null) {
      logger.error("submitQueryFromUi called with no selected conversation. query=$query")
      return
    }

    /**
     * A completed plan is reset before the new query, so the next turn does not continue in the
     * finished planning state.
     */
    if (conversation.state.value.plannerState is PlannerState.Completed) {
      conversation.resetPlanningMode()
    }

    /**
     * Attachment conversion and plan-comment lookup are suspending, so they run off the calling
     * thread before submission.
     */
    coroutineScope.launch(defaultDispatcher) {
      val blobs = attachments.asBlobs(conversation)
      val planningPayload = buildMarkdownArtifactCommentsPayload(conversation.id)
      val payloads = references + listOfNotNull(planningPayload)
      submitQueryToConversation(
        conversation = conversation,
        query = query,
        blobs = blobs,
        payloads = payloads,
      )
    }
  }

  // Returns null when the conversation has no plan file or consumePendingComments returns nothing.
  // Otherwise it wraps each pending comment with its text and range bounds. Callers pass a
  // conversation id as trajectoryId.
  private suspend fun buildMarkdownArtifactCommentsPayload(
    trajectoryId: String
  ): UserQueryStep.UserQueryPayload.MarkdownArtifactComments? {
    val manager = project.service<PlanningModeV2Manager>()
    val file = manager.getPlanFile(trajectoryId) ?: return null
    val (_, pendingComments) = manager.consumePendingComments(trajectoryId) ?: return null
    val comments =
      pendingComments.comments.map { comment ->
        com.google.studiobot.agentsdk.trajectory.MarkdownArtifactComment(
          comment.comment,
          comment.markdownText,
          comment.markdownTextRange.first,
          comment.markdownTextRange.last,
        )
      }
    return UserQueryStep.UserQueryPayload.MarkdownArtifactComments(
      file.path,
      file.name,
      comments,
    )
  }

  // Opens the plan file with focus on the EDT. If there is no file, or the file is no longer
  // valid, it does nothing.
  private fun openImplementationPlan(trajectoryId: String) {
    coroutineScope.launch(edtDispatcher) {
      val manager = project.service<PlanningModeV2Manager>()
      val file = manager.getPlanFile(trajectoryId) ?: return@launch
      if (!file.isValid) return@launch
      val editorManager = FileEditorManager.getInstance(project)
      editorManager.openFile(file, true)
    }
  }

  // Sends a fixed instruction to the given conversation, not the active one, together with any
  // pending plan comments.
  private fun proceedWithImplementationPlan(conversationId: String) {
    val query = "Proceed with the approved implementation plan."
    coroutineScope.launch(defaultDispatcher) {
      val conversation = conversationManager.getConversation(conversationId)
      if (conversation == null) {
        logger.warn("conversation $conversationId not found")
        return@launch
      }
      val payload = buildMarkdownArtifactCommentsPayload(conversationId)
      val payloads = listOfNotNull(payload)
      submitQueryToConversation(
        conversation = conversation,
        query = query,
        payloads = payloads,
      )
    }
  }

  // Resets planning mode on the named conversation in the background. An unknown id is logged as a
  // warning.
  private fun dismissImplementationPlan(conversationId: String) {
    coroutineScope.launch(defaultDispatcher) {
      val conversation = conversationManager.getConversation(conversationId)
      if (conversation == null) {
        logger.warn("dismissImplementationPlan: conversation $conversationId not found")
        return@launch
      }
      conversation.resetPlanningMode()
    }
  }

  // Resolves the active conversation when it runs, not when the event was raised.
  private suspend fun submitQueryOnCurrentConversation(
    query: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    val conversation = conversationOrchestrator.activeConversation.value?.conversation
    if (conversation == null) {
      logger.error("submitQuery called with unknown selected conversation. query=$query")
      return
    }

    submitQueryToConversation(conversation, query, blobs, payloads)
  }

  // Waits up to 5 seconds for the first non-null selected model. If the picker has produced none
  // by then, the query is logged and dropped. Otherwise the conversation is reconfigured with that
  // model before every submission, so it always runs with the current choice.
  private suspend fun submitQueryToConversation(
    conversation: Conversation,
    query: String,
    blobs: List<Blob> = emptyList(),
    payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) {
    val selectedModel =
      withTimeoutOrNull(5.seconds) {
        modelPickerController.selectedModel.filterNotNull().first()
      }

    if (selectedModel == null) {
      logger.error(
        "submitQueryToConversation timed out waiting for a selected model. query=$query"
      )
      return
    }

    conversation.configureWith(
      selectedModel,
      RunConfig(),
      GenerationConfig.defaultForAgent(),
    )

    conversation.submitUserQuery(
      query,
      blobs,
      payloads,
    )
  }

  // Converts each attachment with the conversation's factory: in-memory images from their bytes,
  // file images from their path. Without a factory, all attachments are dropped and an error is
  // logged if any were present.
  private suspend fun List<ImageAttachment>.asBlobs(conversation: Conversation): List<Blob> {
    val blobFactory = conversation.getBlobFactory()
    if (blobFactory == null) {
      if (isNotEmpty()) {
        logger.error(
          "BlobFactory is null, attachments will be dropped for conversation ${conversation.id}"
        )
      }
      return emptyList()
    }
    return mapNotNull {
      when (it) {
        is InMemoryImageAttachment -> {
          blobFactory.createBlob(it.data, it.mimeType)
        }
        is ImageFileAttachment -> blobFactory.createBlobFrom(it.file.toPath(), it.mimeType)
      }
    }
  }

  // Takes the active conversation when called, so a later selection change does not redirect the
  // stop.
  private fun stopQuery() {
    val conversation = conversationOrchestrator.activeConversation.value?.conversation ?: return
    coroutineScope.launch {
      conversation.stopQuery()
    }
  }

  // Places the code on the system clipboard as plain text.
  private fun copyCode(code: String) {
    CopyPasteManager.getInstance().setContents(StringSelection(code))
  }

  // Shared link handler, passed to the mappers and banner controllers as ::openUrl.
  private fun openUrl(url: String) {
    navigateToPath(project, url)
  }

  // Blobs with no data, or with a mime type that has no known image extension, are ignored. The
  // first matching extension is passed to the preview.
  private fun openImagePreviewInEditor(blob: Blob) {
    if (blob.data.isEmpty()) return
    val mimeType = MimeType(blob.mimeType)
    val extension = SupportedImageTypes.extensionsForMimeTypeOrNull(mimeType)?.firstOrNull() ?: return

    coroutineScope.launch(edtDispatcher) { openImagePreview(blob, extension) }
  }

  // Rewinds the active conversation to its last user query step, then resubmits the edited text.
  // If there is no such step, null is passed to resetToEarlierPoint.
  private fun editQuery(newQuery: String) {
    val current = conversationOrchestrator.activeConversation.value ?: return
    val lastUserQueryStep = current.state.trajectory.steps.filterIsInstance<UserQueryStep>().lastOrNull()
    coroutineScope.launch {
      // Reset, configuration and submission run in this order inside one coroutine. The model wait
      // here has no timeout, unlike submitQueryToConversation.
      current.conversation.resetToEarlierPoint(lastUserQueryStep?.id)
      current.conversation.configureWith(
        modelPickerController.selectedModel.filterNotNull().first(),
        RunConfig(),
        GenerationConfig.defaultForAgent(),
      )
      // Only the outer whitespace and non-breaking spaces are removed. Unlike a box submission, no
      // references or attachments go with the query.
      val trimmedQuery = newQuery.trim(isTrimmable)
      current.conversation.submitUserQuery(trimmedQuery)
    }
  }

  // Combines ten flows, so combine passes their values as one array to computeUiState, which
  // chooses the screen. It starts as Initializing and, because sharing is eager,
  // isShowingConversation can read value at any time.
  val uiState: StateFlow<TrajectoryUiState> =
    combine(
        conversationManager.conversationsState,
        conversationUiState,
        contextUsageUiState,
        modelPickerController.uiState,
        tierBadgeStateFlow,
        permissionsApprovalController.uiState,
        timelineBannerController.banners,
        planningBannerController.banner,
        isGeminiServiceSupportedFlow,
        trajectoryScreenMachine.currentScreen,
      ) { states -> trajectoryScreenMachine.computeUiState(states) }
      .flowOn(defaultDispatcher)
      .stateIn(coroutineScope, SharingStarted.Eagerly, TrajectoryUiState.Initializing)

  // Only logs when the conversation list is not loaded yet when this coroutine runs. It does not
  // wait for loading.
  init {
    coroutineScope.launch(defaultDispatcher) {
      if (conversationManager.conversationsState.value !is ConversationsState.Loaded) {
        logger.info("InitialConversation - Waiting for ConversationManager to be ready")
      }
    }
  }

  // Only the tool presenters are released here. coroutineScope is not cancelled by this method.
  override fun dispose() {
    toolPresenterStore.evictAllPresenters()
  }

  // The key stores an application-wide property that disables the delete confirmation once it is
  // set.
  companion object {
    private const val STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY =
      "studiobot.v2.recent.chats.do.not.ask"

    fun buildDeleteConversationConfirmationDialog(): MessageDialogBuilder.YesNo =
      MessageDialogBuilder.yesNo(
          V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.deleteConversation.dialog.title"),
          V2Bundle.message("sml.studiobot.v2.trajectory.recentMenu.deleteConversation.dialog.message"),
        )
        .doNotAsk(
          object : DoNotAskOption.Adapter() {
            // Stores true only when the checkbox is selected. Nothing in this class resets it to
            // false.
            override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
              if (isSelected) {
                PropertiesComponent.getInstance().setValue(STUDIOBOT_V2_RECENT_CHATS_DO_NOT_ASK_KEY, true)
              }
            }
          }
        )
  }
}
