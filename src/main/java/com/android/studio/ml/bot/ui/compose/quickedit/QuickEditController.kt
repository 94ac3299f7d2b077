/*
 * Runs an inline quick-edit panel for an editor. It highlights the selection or caret line, builds
 * a custom agent whose system prompt embeds the captured code and nearby lines, and starts a new
 * conversation on the project scope for each submitted query. Listener callbacks and the
 * conversation's trajectory feed state flows for generating, completed, error, continue-in-chat,
 * agent output and has-changes, and the UI observes them through `state`. File edits reported by
 * tools go into the changes drawer. Once those changes empty out after a finished run, the panel
 * closes itself through onClose.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.text.input.TextFieldState
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.util.getCoroutineScope
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.controller.LocalSelectionHandler
import com.google.studiobot.controller.ModelPickerController
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInteractionService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.PersistentList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * `scope` carries the UI flows, the auto-close collector and the activity timer. Generation,
 * stopping, drawer updates and the chat hand-off run on `projectScope`. `edtDispatcher` is used
 * only for setting up the highlight.
 */
class QuickEditController(
    val project: Project,
    val editor: Editor,
    val scope: CoroutineScope,
    val onClose: () -> Unit,
    edtDispatcher: CoroutineContext = Dispatchers.EDT,
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val queryBoxState: TextFieldState = TextFieldState(),
    val agentChangesDrawerState: AgentChangesDrawerState = AgentChangesDrawerState.getInstance(project),
    modelSetManager: () -> ModelSetManager,
    studioBotSettings: () -> StudioBotSettings = { StudioBotSettings.getInstance() },
    val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
    private val projectScope : CoroutineScope = getCoroutineScope(project)
) : Disposable, ConversationListener {

  companion object {
    private val logger = thisLogger()

    /**
     * How long after a submit the run may still be generating before the continue-in-chat message
     * appears; it is checked once per submit.
     */
    private val ACTIVITY_TIMEOUT = 30.seconds
  }

  private val conversationManager = ConversationManager.getInstance(project)
  // Null before the first submit and after clearStatus. Each new value re-points agentOutput and
  // hasChanges through flatMapLatest.
  private val currentConversation = MutableStateFlow<Conversation?>(null)

  // Its selected model is used when submitting and for the metrics metadata logged when a query
  // finishes.
  val modelPickerController =
    ModelPickerController(
      project,
      scope,
      LocalSelectionHandler(),
      studioBotSettings,
      ModelApiProvider.EP_NAME.extensionList,
      modelSetManager,
      null,
      true,
    )

  private val _isGenerating = MutableStateFlow(false)
  private val _isTaskCompleted = MutableStateFlow(false)
  private val _continueInChat = MutableStateFlow<String?>(null)
  private val _errorMessage = MutableStateFlow<String?>(null)
  // The spare buffer slot lets tryEmit in requestUpdate succeed without suspending; a second
  // request while one is still buffered for a slow collector is dropped.
  private val _requestUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
  private var activityTimeoutJob: Job? = null
  private var startTime: TimeSource.Monotonic.ValueTimeMark? = null
  private var timeToFirstToken: Duration? = null
  // Latched true once the drawer has shown changes for this run. It suppresses error messages and
  // arms auto-close, and it is touched from coroutines on different dispatchers.
  private val everHadChanges = AtomicBoolean(false)
  // Read during construction, before the init block's EDT task removes the editor selection, so
  // the prompt can still use the user's selection.
  private val capturedSelection = QuickEditContextExtractor.selectedCode(project, editor)
  private var selectionHighlighter: RangeHighlighter? = null

  val isGenerating = _isGenerating.asStateFlow()
  val isTaskCompleted = _isTaskCompleted.asStateFlow()
  val continueInChat = _continueInChat.asStateFlow()
  val errorMessage = _errorMessage.asStateFlow()
  val requestUpdate = _requestUpdate.asSharedFlow()

  /** Emits whenever what the panel shows may have changed (and its size with it). */
  val state: kotlinx.coroutines.flow.Flow<Unit>
    get() = kotlinx.coroutines.flow.merge(isGenerating, isTaskCompleted, hasChanges, continueInChat, errorMessage, agentOutput, requestUpdate).map {}

  // flatMapLatest drops the previous conversation's trajectory. A null conversation yields "", and
  // a formatting exception also yields "" instead of ending the flow. Eager sharing keeps the
  // value current before any UI collects it.
  @OptIn(ExperimentalCoroutinesApi::class)
  val agentOutput: StateFlow<String> =
    currentConversation
      .flatMapLatest { conversation ->
        (conversation?.trajectoryFlow ?: flowOf(null)).map { trajectory ->
          try {
            when (trajectory) {
              null -> ""
              else -> formatTrajectory(trajectory)
            }
          } catch (_: Exception) {
            ""
          }
        }
      }
      .stateIn(scope, SharingStarted.Eagerly, "")

  // Builds markdown in three ways: model text becomes a paragraph, a tool call becomes an italic
  // status, and a log becomes an italic "Log:" line, each followed by a blank line. For example, a
  // finished tool call whose completed text is "Edited" followed by model text "Done" gives
  // "_Edited_\n\nDone" after the final trim. A running call shows its running text plus "...".
  private fun formatTrajectory(trajectory: Trajectory): String {
    val sb = StringBuilder()
    trajectory.steps.forEach { step ->
      when (step) {
        is ModelResponseStep -> {
          val text = step.text
          if (!text.isNullOrBlank()) {
            sb.append(text).append("\n\n")
          }
        }
        is ToolCallStep -> {
          // A tool call without payload contributes nothing; return@forEach skips only this step.
          val payload = step.payload ?: return@forEach
          val statusText =
            if (step.status == StepStatus.DONE) payload.completedDisplayText
            else "${payload.runningDisplayText}..."
          sb.append("_${statusText}_\n\n")
        }
        is UserLogStep -> {
          sb.append("_Log: ${step.text}_\n\n")
        }
        else -> {}
      }
    }
    return sb.toString().trim()
  }

  private fun changesFlowFor(conversation: Conversation?): StateFlow<PersistentList<AgentChangesDrawerState.AgentChange>> {
    // With no conversation, a fresh empty flow makes hasChanges read false.
    conversation ?: return MutableStateFlow(persistentListOf())
    return agentChangesDrawerState.changesFlow(conversation.id)
  }

  // The initial value comes from the conversation present at construction, which is null, so it
  // starts false.
  @OptIn(ExperimentalCoroutinesApi::class)
  val hasChanges: StateFlow<Boolean> =
    currentConversation
      .flatMapLatest { conversation -> changesFlowFor(conversation) }
      .map { it.isNotEmpty() }
      .stateIn(scope, SharingStarted.Eagerly, changesFlowFor(currentConversation.value).value.isNotEmpty())

  // Runs after hasChanges, isTaskCompleted and isGenerating are initialized, since properties and
  // init blocks run in textual order.
  init {
    // Auto-close example: the agent edits one file, so hasChanges turns true and everHadChanges
    // latches. When the drawer list later becomes empty, the run is completed and nothing is
    // generating, the panel closes.
    combine(hasChanges, isTaskCompleted, isGenerating) { changes, completed, generating ->
        if (changes) {
          everHadChanges.set(true)
        }
        if (!changes && everHadChanges.get() && completed && !generating) {
          onClose()
        }
      }
      .launchIn(scope)

    // Editor selection, caret and markup are accessed on the EDT. Without a selection, the
    // highlight covers the whole line holding the primary caret.
    scope.launch(edtDispatcher) {
      val selectionModel = editor.selectionModel
      val range =
        if (selectionModel.hasSelection()) {
          TextRange(selectionModel.selectionStart, selectionModel.selectionEnd)
        } else {
          val offset = editor.caretModel.primaryCaret.offset
          val lineNumber = editor.document.getLineNumber(offset)
          TextRange(
            editor.document.getLineStartOffset(lineNumber),
            editor.document.getLineEndOffset(lineNumber),
          )
        }
      // The selection is cleared so that only the highlight below marks the range.
      selectionModel.removeSelection()
      selectionHighlighter =
        editor.markupModel.addRangeHighlighter(
          EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES,
          range.startOffset,
          range.endOffset,
          5999, // just below HighlighterLayer.SELECTION
          HighlighterTargetArea.EXACT_RANGE,
        )
    }
  }

  // Status is reset before the blank check, so even an empty query clears the previous error and
  // completion. When no model is selected, the first available model is used; with none at all,
  // the method returns without starting.
  fun submitQuery() {
    _isTaskCompleted.value = false
    _continueInChat.value = null
    _errorMessage.value = null
    everHadChanges.set(false)
    val query = queryBoxState.text.toString()
    if (query.isBlank()) {
      return
    }
    val selectedModel =
      modelPickerController.selectedModel.value
        ?: run {
          logger.warn("Unable to find selected model, picking the first available model instead.")
          ModelApiProvider.getModels().firstOrNull() ?: return
        }
    _isGenerating.value = true
    resetActivityTimer()
    startTime = TimeSource.Monotonic.markNow()
    timeToFirstToken = null

    // The previous run is cancelled and the listener detached so that its callbacks no longer
    // change this panel's state.
    generationJob?.cancel()
    currentConversation.value?.removeListener(this)

    val agentConfig = createAgentConfiguration()
    // Every submit starts a fresh conversation; nothing from an earlier query is passed to it.
    val conversation = conversationManager.createConversation(agentConfig)
    conversation.addListener(this)
    currentConversation.value = conversation
    generationJob =
      projectScope.launch(defaultDispatcher) {
        try {
          // The conversation is read when the coroutine runs, so if clearStatus has nulled it by
          // then, the query is not sent.
          currentConversation.value?.let { c ->
            c.configureWith(selectedModel, RunConfig(), quickEditGenerationConfig)
            c.submitUserQuery(query, emptyList(), emptyList())
          }
        } catch (e: Exception) {
          // Coroutine cancellation arrives as this exception type.
          if (e is CancellationException) {
            // Let the cancellation proceed up the child coroutine job chain instead of suppressing.
            throw e
          }
          // This handles a failure raised by the call itself rather than reported through
          // onUserQueryFinished. The error shows only if no change was made in this run.
          _isGenerating.value = false
          activityTimeoutJob?.cancel()
          if (!everHadChanges.get()) {
            _errorMessage.value = message("sml.studiobot.timeline.error.generic.title")
          }
        }
      }
  }

  internal fun createAgentConfiguration(): AgentConfiguration {
    val file = QuickEditContextExtractor.currentFile(project)
    val capturedSelection = this.capturedSelection
    val contextCode = capturedSelection ?: QuickEditContextExtractor.selectedCode(project, editor)
    val surroundingContext =
      QuickEditContextExtractor.surroundingContext(contextCode, editor)

    val systemPrompt =
      PromptSectionOperationBuilder.build {
        val instructions = buildString {
          appendLine(
            "You are an expert developer assistant specialized in rapid, localized code generation, refactoring, and refinement."
          )
          appendLine(
            "The user wants to perform a quick edit on their selected code in the editor."
          )

          if (file != null) {
              // Falls back to the absolute path when the file has no project-relative path.
              val relativePath = file.projectRelativePath ?: file.path
              appendLine("The current file is: $relativePath")
          }
          if (contextCode != null) {
            appendLine(
              "The relevant code snippet from the file is (lines ${contextCode.startLine + 1}-${contextCode.endLine + 1}):"
            )
            appendLine("```")
            appendLine(contextCode.selection)
            appendLine("```")
          }

          if (surroundingContext != null) {
            val (text, startLine, endLine) = surroundingContext
            appendLine()
            appendLine(
              "To help you formulate a syntactically correct and complete change without needing to read the file first, here is the surrounding content of the file (lines ${startLine + 1}-${endLine + 1}):"
            )
            appendLine("```")
            appendLine(text)
            appendLine("```")
          }

          appendLine()
          appendLine(
            "CRITICAL INSTRUCTIONS FOR FASTER RESPONSE:"
          )
          appendLine(
            "1. Apply all required changes in a SINGLE SHOT using REPLACE_TEXT or WRITE_FILE tools. Avoid intermediate reads, file searches, or incremental updates, unless necessary"
          )
          appendLine(
            "2. The file's relevant content and exact line numbers are already fully provided above. Proceed directly to formulating and applying edits."
          )
          appendLine("3. Focus strictly on the requested changes. Do not modify unrelated code or files.")
          appendLine(
            "4. DO NOT output conversational preamble, explanations, or markdown blocks showing the changes. Minimize chat output completely; focus entirely on calling the appropriate editing tool immediately."
          )
        }
        replace(PromptSectionType.SYSTEM_INSTRUCTIONS, instructions)
        remove(PromptSectionType.DOMAIN_INSTRUCTIONS)
        remove(PromptSectionType.SKILLS)
        remove(PromptSectionType.PROJECT_STRUCTURE)
      }

    return AgentConfigurations.customAgent(
      systemPrompt,
      setOf(
        ToolSetId.READ_FILE,
        ToolSetId.WRITE_FILE,
        ToolSetId.REPLACE_TEXT,
        ToolSetId.FIND_USAGE,
        ToolSetId.FIND_DECLARATION,
        ToolSetId.FIND_FILES,
        ToolSetId.WEB_SEARCH,
      ),
      emptyList(),
      false,
      false,
    )
  }

  private var generationJob: Job? = null

  // A tool waiting for user input pauses the run: the panel stops showing progress and offers the
  // continue-in-chat message.
  override fun onToolCallStatusChanged(event: ConversationEvent.ToolCallStatusChanged) {
    if (event.step.status == StepStatus.WAITING_FOR_USER) {
      _continueInChat.value = message("sml.studiobot.quickedit.waiting.for.user")
      _isGenerating.value = false
      activityTimeoutJob?.cancel()
    }
  }

  // A file the agent edited becomes a change of this conversation in the changes drawer, so the
  // user reviews (keeps or reverts) it and the panel follows hasChanges.
  override fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {
    // Only file-edit tool calls that carry diff info become drawer changes. The refresh makes the
    // virtual file system see files the agent has just written or created.
    val payload = event.step.payload as? com.google.studiobot.agentsdk.tools.FileEditToolPayload<*> ?: return
    val diffInfo = payload.diffInfo ?: return
    val path = java.nio.file.Path.of(payload.absolutePath)
    val file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByPath(payload.absolutePath)
    val change = com.android.tools.idea.studiobot.FileChange(event.trajectoryId, path, file, diffInfo, wasAdded = payload.isNewFile)
    // The drawer is updated on the project scope, not inside the listener callback.
    projectScope.launch(defaultDispatcher) { agentChangesDrawerState.addFileChanges(listOf(change), event.step.id) }
  }

  override fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {
    // Only the first model response after a submit counts, because submitQuery resets
    // timeToFirstToken to null.
    if (timeToFirstToken == null) {
      timeToFirstToken = startTime?.elapsedNow()
    }
  }

  override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
    _isGenerating.value = false
    _isTaskCompleted.value = true
    activityTimeoutJob?.cancel()
    _continueInChat.value = null
    // Duration.ZERO covers the case where no submit set startTime. A response without a recorded
    // first token reports the total time as its time to first token.
    val timeTaken = startTime?.elapsedNow() ?: Duration.ZERO
    val selectedModel = modelPickerController.selectedModel.value
    val modelConfig = selectedModel?.config
    val smlMetadata =
      SmlMetadata(
        modelProviderClass = modelConfig?.providerClass,
        modelId = modelConfig?.id,
        trajectoryId = event.trajectoryId,
      )
    val error = event.error
    if (error != null) {
      MetricsReporter.getInstance().logChatBotEvent(ChatBotEvent.BotResponseError(smlMetadata, error))
      // Once the run has produced changes, no error message is shown. Otherwise cancellation gets
      // its own message and every other error gets the generic one.
      if (!everHadChanges.get()) {
        if (error is CancellationException) {
          _errorMessage.value = message("sml.studiobot.timeline.cancellation.error.title")
        } else {
          _errorMessage.value = message("sml.studiobot.timeline.error.generic.title")
        }
      }
    } else {
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.BotResponse(
            smlMetadata,
            timeTaken,
            timeToFirstToken ?: timeTaken,
            ChatBotEvent.BotResponse.ChatMode.QUICK_EDIT,
            null,
          )
        )
    }
  }

  // Stops the local job and timer first. It then asks the conversation to stop on the project
  // scope and closes the panel without waiting for that.
  fun cancel() {
    generationJob?.cancel()
    generationJob = null
    activityTimeoutJob?.cancel()
    _isGenerating.value = false

    projectScope.launch(defaultDispatcher) { currentConversation.value?.stop() }

    onClose()
  }

  override fun dispose() {
    // Removing the highlight is posted to the Swing event thread, where editor markup is changed.
    selectionHighlighter?.let { highlighter ->
      SwingUtilities.invokeLater {
        editor.markupModel.removeHighlighter(highlighter)
      }
      selectionHighlighter = null
    }
    // A conversation handed to the chat window keeps its generation running after the panel goes
    // away.
    if (!isTransferredToChat) {
      generationJob?.cancel()
    }
    currentConversation.value?.removeListener(this)
  }

  // Started only from submitQuery. If generation is still running 30 seconds after the submit,
  // continue-in-chat is suggested; a finished run leaves the message alone.
  private fun resetActivityTimer() {
    activityTimeoutJob?.cancel()
    activityTimeoutJob =
      scope.launch(defaultDispatcher) {
        delay(ACTIVITY_TIMEOUT)
        if (_isGenerating.value) {
          _continueInChat.value = message("sml.studiobot.quickedit.generationTimeout")
        }
      }
  }

  // Dropping the conversation makes agentOutput "" and hasChanges false. isGenerating is left as
  // it is.
  fun clearStatus() {
    _isTaskCompleted.value = false
    _continueInChat.value = null
    _errorMessage.value = null
    everHadChanges.set(false)
    currentConversation.value?.removeListener(this)
    currentConversation.value = null
  }

  // Set by openConversationInChatWindow and read by dispose.
  internal var isTransferredToChat = false

  // The chat window opens the same conversation by its id, launched on the project scope. The
  // panel closes even when no conversation exists.
  fun openConversationInChatWindow() {
    MetricsReporter.getInstance()
      .logChatBotEvent(ChatBotEvent.BotInvoked(ChatBotEvent.EntryPoint.QUICK_EDIT))
    isTransferredToChat = true
    val conversation = currentConversation.value
    if (conversation != null) {
      projectScope.launch(defaultDispatcher) {
        ChatInteractionService.getInstance(project).openConversationInToolWindow(conversation.id)
      }
    }
    onClose()
  }

  // Makes `state` emit even when none of the other flows changed.
  fun requestUpdate() {
    _requestUpdate.tryEmit(Unit)
  }

  fun setQuery(query: String) {
    // Replaces the whole query text, not only the current selection in the box.
    queryBoxState.edit { replace(0, length, query) }
  }
}
