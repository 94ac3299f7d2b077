/*
 * Turns a conversation's trajectory steps and steer messages into ordered lists of timeline UI
 * items. map builds both lists through mapItems, which finds the newest user query and hands off
 * to flattenStepsToTimelineItems. That loop converts each step with toTimelineItemUiState and,
 * when the flag allows, adds a "mapped from shell" item after tool calls that replaced a shell
 * command. It holds the model footer until the next user query or the end of the steps, then emits
 * it. Markdown rendering goes to the injected mapper.
 */
package com.google.studiobot.controller

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.UserRequestKey
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.permissions.ShellCommandParser
import com.google.studiobot.agentsdk.permissions.ShellDialect
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.EMPTY_ON_URL_CLICK
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TimelineUiState
import com.google.studiobot.ui.UserRequestUiState

/**
 * Maps a [ConversationState] to a [TimelineUiState].
 */
class TimelineUiStateMapper(
  private val markdownUiStateMapper: MarkdownUiStateMapper,
  private val flags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val referenceIconResolver: IdeReferenceIconResolver? = null,
) {
  /**
   * Maps a [ConversationState] to a [TimelineUiState].
   * If no conversation state is present, it returns an empty UI state.
   */
  suspend fun map(
    selectedConversationId: String?,
    selectedConversationState: ConversationState?,
    onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
    permissionsApprovalUiState:
      PermissionsApprovalUiState = PermissionsApprovalUiState.NothingToApprove,
  ): TimelineUiState {
    // Null when there is no state; the UI state receives that null, while item keys fall back to
    // ROOT_TRAJECTORY_KEY.
    val trajectoryId = selectedConversationState?.trajectory?.id
    // Comparing with true treats a missing state, metadata or status as not running.
    val isConversationRunning = selectedConversationState?.metadata?.status?.isRunning == true
    // Only the main timeline gets the user request map, so only its tool calls can show a pending
    // question or permission description.
    val items =
      mapItems(
        trajectoryId = trajectoryId ?: ROOT_TRAJECTORY_KEY,
        steps = selectedConversationState?.trajectory?.timelineSteps ?: emptyList(),
        userRequestMap = selectedConversationState?.userRequests ?: emptyMap(),
        isConversationRunning = isConversationRunning,
        onUrlClick = onUrlClick,
        permissionsApprovalUiState = permissionsApprovalUiState,
      )
    // Steer messages get an empty request map and the same key prefix as the main items, so their
    // keys stay distinct only if their step ids differ from the timeline's.
    val steerItems =
      mapItems(
        trajectoryId = trajectoryId ?: ROOT_TRAJECTORY_KEY,
        steps = selectedConversationState?.steerMessages ?: emptyList(),
        userRequestMap = emptyMap(),
        isConversationRunning = isConversationRunning,
        onUrlClick = onUrlClick,
        permissionsApprovalUiState = permissionsApprovalUiState,
      )
    return TimelineUiState(
      selectedConversationId = selectedConversationId,
      rootTrajectoryId = trajectoryId,
      items = items,
      steerItems = steerItems,
      isConversationRunning = isConversationRunning,
    )
  }

  /**
   * Converts a list of [Step]s into a list of [TimelineItemUiState]s.
   */
  suspend fun mapItems(
    trajectoryId: String,
    steps: List<Step>,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    isConversationRunning: Boolean,
    onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
    permissionsApprovalUiState: PermissionsApprovalUiState =
      PermissionsApprovalUiState.NothingToApprove,
    includeModelFooters: Boolean = true,
  ): List<TimelineItemUiState> {
    // Used so that only the newest UserQueryStep can be flagged as newest; null when the list
    // holds no user query.
    val lastUserQueryStepId = steps.filterIsInstance<UserQueryStep>().lastOrNull()?.id
    return flattenStepsToTimelineItems(
      steps = steps,
      trajectoryId = trajectoryId,
      userRequestMap = userRequestMap,
      isConversationRunning = isConversationRunning,
      onUrlClick = onUrlClick,
      lastUserQueryStepId = lastUserQueryStepId,
      permissionsApprovalUiState = permissionsApprovalUiState,
      includeModelFooters = includeModelFooters,
    )
  }

  /**
   * Extracts command names from a shell script string.
   */
  private fun extractCommandNames(command: String, shellDialect: ShellDialect): List<String> {
    // The tokenizer's metadata separates operator tokens from words, and the loop below depends on
    // that split.
    val tokens = ShellCommandParser.tokenizeWithMetadata(command, shellDialect)
    val commandNames = mutableListOf<String>()
    // The first eligible token of the input counts as a command name.
    var isNextTokenCommand = true

    tokens.forEach { token ->
      val tokenValue = token.value
      when {
        // Assignments and flags are skipped while a command is still expected. If "FOO=1 ls -la |
        // grep x && cd y" tokenizes into those words and operators, the result is [ls, grep, cd].
        isNextTokenCommand &&
          !token.isOperator &&
          !tokenValue.contains("=") &&
          !tokenValue.startsWith("-") -> {
          commandNames.add(tokenValue)
          isNextTokenCommand = false
        }
        // Only these separators start a new command; any other operator leaves the state
        // unchanged, so the token after it is not read as a command.
        token.isOperator &&
          (tokenValue == "&&" ||
            tokenValue == "||" ||
            tokenValue == ";" ||
            tokenValue == "|" ||
            tokenValue == "&") -> {
          isNextTokenCommand = true
        }
      }
    }
    return commandNames
  }

  /**
   * Wraps a shell command in markdown formatting: backticks.
   */
  private fun getShellCommandMarkdown(command: String): String {
    return "`$command`"
  }

  /**
   * Formats a tool call with its arguments as a markdown code span.
   */
  private fun formatToolCall(toolName: String, args: Map<String, String?>): String {
    // Null values are written bare and others quoted, so tool t with {path="a.kt", line=null}
    // gives `t(path = "a.kt", line = null)`.
    val argString =
      args.entries.joinToString(", ") { (k, v) -> if (v == null) "$k = null" else "$k = \"$v\"" }
    return "`$toolName($argString)`"
  }

  /**
   * Emits at most one ModelFooter for the buffered model name. It returns nothing and appends
   * straight to the list it is given.
   */
  private fun flushPendingFooter(
    pendingFooter: FooterData?,
    includeModelFooters: Boolean,
    isConversationRunning: Boolean,
    anyToolActive: Boolean,
    thisBuildList: MutableList<TimelineItemUiState>,
    atEndOfTrajectory: Boolean,
  ) {
    if (pendingFooter == null) return
    // Three outcomes. At the end while running with a tool still active, the result is null and no
    // footer appears. At the end while running with no active tool, it reads "X is generating".
    // Otherwise it reads "Generated by X".
    val showAsGenerating =
      if (atEndOfTrajectory && isConversationRunning) {
        if (anyToolActive) null else true
      } else {
        false
      }
    // includeModelFooters false drops every footer but leaves the rest of the list unchanged.
    if (includeModelFooters && showAsGenerating != null) {
      thisBuildList.add(
        TimelineItemUiState.ModelFooter(
          key = pendingFooter.key,
          text =
            if (showAsGenerating) {
              "${pendingFooter.modelName} is generating"
            } else {
              "Generated by ${pendingFooter.modelName}"
            },
          isGenerating = showAsGenerating,
        )
      )
    }
  }

  private suspend fun flattenStepsToTimelineItems(
    steps: List<Step>,
    trajectoryId: String,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    isConversationRunning: Boolean,
    onUrlClick: (String) -> Unit,
    lastUserQueryStepId: String?,
    permissionsApprovalUiState: PermissionsApprovalUiState =
      PermissionsApprovalUiState.NothingToApprove,
    includeModelFooters: Boolean = true,
  ): List<TimelineItemUiState> {
    // Built in a mutable list, then copied to a read-only list with toList.
    val result =
      mutableListOf<TimelineItemUiState>()
        .apply {
          // Holds only the latest footer of the current user turn; each later ModelResponseStep
          // with a usable model name replaces it.
          var pendingFooter: FooterData? = null
          // Reset at each user query, so only tool calls since the latest query decide whether a
          // final footer is suppressed.
          var anyToolActive = false
          val showMappedCalls = flags.isShowMappedCallsEnabled

          // A UserLogStep with a log type is shown only when it is the very last step; earlier
          // ones produce no item.
          steps.forEachIndexed { index, step ->
            if (step is UserLogStep && step.logType != null && index != steps.lastIndex) {
              return@forEachIndexed
            }
            // Flushing before the query is added puts the previous turn's footer above the new
            // query. atEndOfTrajectory is false here, so it always reads "Generated by".
            if (step is UserQueryStep) {
              flushPendingFooter(
                pendingFooter = pendingFooter,
                includeModelFooters = includeModelFooters,
                isConversationRunning = isConversationRunning,
                anyToolActive = anyToolActive,
                thisBuildList = this,
                atEndOfTrajectory = false,
              )
              pendingFooter = null
              anyToolActive = false
            }
            if (step is ToolCallStep && !step.status.isFinalState()) {
              anyToolActive = true
            }

            // Prefixing the trajectory id keeps keys apart across trajectories.
            val uniqueKey = "${trajectoryId}_${step.id}"
            // itemIndex is the count of items already added, footers and mapped items included, so
            // it can differ from the step's index.
            val uiToAdd =
              step.toTimelineItemUiState(
                key = uniqueKey,
                trajectoryId = trajectoryId,
                itemIndex = size,
                userRequestMap = userRequestMap,
                onUrlClick = onUrlClick,
                isLastUserQuery = step.id == lastUserQueryStepId,
                isConversationRunning = isConversationRunning,
                isFollowedByAnotherStep = index < steps.size - 1,
                permissionsApprovalUiState = permissionsApprovalUiState,
              )
            // The mapped shell item is added only after a step that produced an item, and it
            // directly follows that item.
            uiToAdd?.let {
              add(it)
              if (showMappedCalls) {
                step.getAddMappedShellCall(uniqueKey)?.let { this@apply.add(it) }
              }
            }
            // A null or blank model name keeps any earlier pending footer.
            if (step is ModelResponseStep) {
              step.modelName?.trim()?.takeIf { it.isNotEmpty() }?.let { modelName ->
                pendingFooter = FooterData(key = "${uniqueKey}_model_footer", modelName = modelName)
              }
            }
          }
          // The final flush is the only one that can show "is generating", because
          // atEndOfTrajectory is true.
          flushPendingFooter(
            pendingFooter = pendingFooter,
            includeModelFooters = includeModelFooters,
            isConversationRunning = isConversationRunning,
            anyToolActive = anyToolActive,
            thisBuildList = this,
            atEndOfTrajectory = true,
          )
        }
        .toList()

    return result
  }

  private fun Step.getAddMappedShellCall(uniqueKey: String): TimelineItemUiState.MappedFromShell? {
    // Returns null unless this is a tool call that carries originalCallInfo from run_shell_command
    // under a different tool name.
    val toolStep = this as? ToolCallStep ?: return null
    val originalToolName = toolStep.toolName
    val originalShellCall = toolStep.originalCallInfo ?: return null
    val originalShellName = originalShellCall.toolName

    if (originalToolName == originalShellName) return null
    if (originalShellName != "run_shell_command") return null

    // A missing command becomes an empty string, which yields no command names.
    val command = originalShellCall.args["command"] ?: ""
    val shell = originalShellCall.args["shell"]
    // A shell argument picks its dialect by name; without one, the default dialect is used.
    val dialect = if (shell != null) ShellDialect.fromName(shell) else ShellDialect.default()
    val commandNames = extractCommandNames(command, dialect)

    val formattedCommands = commandNames.joinToString(", ") { "`$it`" }
    // With commands [cat] and mapped tool read_file, the summary is "Mapped from shell `cat` to
    // `read_file`". With no tool name and no commands, it is "Mapped from shell command".
    val initialShellSummary =
      if (originalToolName.isNotEmpty()) {
        val mappedToolName = "`$originalToolName`"
        if (formattedCommands.isNotEmpty()) {
          "$formattedCommands to $mappedToolName"
        } else {
          "to $mappedToolName"
        }
      } else {
        if (formattedCommands.isNotEmpty()) formattedCommands else "command"
      }

    val shellCommandStr = getShellCommandMarkdown(command)
    val mappedToolCallStr = formatToolCall(originalToolName, toolStep.args)
    val summaryText = "Mapped from shell $initialShellSummary"
    // Renders the shell command on one line and the mapped call, after an arrow, on the next.
    val rawMarkdown = "$shellCommandStr\n→ $mappedToolCallStr"

    // The !! throws if the markdown mapper returns null for this text.
    return TimelineItemUiState.MappedFromShell(
      key = "${uniqueKey}_mapped",
      summaryText = summaryText,
      markdown = markdownUiStateMapper.map(rawMarkdown)!!,
    )
  }

  private suspend fun Step.toTimelineItemUiState(
    key: String,
    trajectoryId: String,
    itemIndex: Int,
    userRequestMap: Map<UserRequestKey, UserRequest<*>>,
    onUrlClick: (String) -> Unit,
    isLastUserQuery: Boolean,
    isConversationRunning: Boolean,
    isFollowedByAnotherStep: Boolean,
    permissionsApprovalUiState: PermissionsApprovalUiState =
      PermissionsApprovalUiState.NothingToApprove,
  ): TimelineItemUiState? {
    return when (this) {
      is UserQueryStep -> {
        // Drops references of UNKNOWN category and those whose query reference cannot be resolved;
        // the icon resolver may be null.
        val references =
          payloads
            .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
            .filter {
              it.category != UserQueryStep.UserQueryPayload.ReferenceCategory.UNKNOWN
            }
            .mapNotNull {
              val queryRef = it.toQueryReference(referenceIconResolver)
              if (queryRef == null) {
                null
              } else {
                TimelineItemUiState.ReferenceMetadata(
                  textRange = TextRange(it.textRangeStart, it.textRangeEnd),
                  query = queryRef,
                  null,
                )
              }
            }
        val comments =
          payloads
            .filterIsInstance<UserQueryStep.UserQueryPayload.MarkdownArtifactComments>()
            .map { comment ->
              TimelineItemUiState.CommentsUiState(
                fileName = comment.fileName,
                comments =
                  comment.comments.map {
                    val commentLine =
                      if (it.markdownLineRangeStart == it.markdownLineRangeEnd) {
                        "line ${it.markdownLineRangeStart}"
                      } else {
                        "lines ${it.markdownLineRangeStart}-${it.markdownLineRangeEnd}"
                      }
                    """($commentLine) "${it.comment}""""
                  },
              )
            }
        // isNewest is set only while the conversation is idle. The query keeps the raw text, while
        // the markdown is built from the escaped text.
        TimelineItemUiState.UserQuery(
          key = key,
          query = this.text,
          blobs = this.blobs,
          references = references,
          markdownArtifactComments = comments,
          isNewest = isLastUserQuery && !isConversationRunning,
          markdown =
            markdownUiStateMapper.map(UserQueryEscaper.escape(this.text), onUrlClick = onUrlClick),
        )
      }
      is ModelResponseStep -> {
        // processedText takes priority over text for the visible response.
        val thoughtMarkdown = markdownUiStateMapper.map(this.thought, onUrlClick = onUrlClick)
        val modelResponseMarkdown =
          markdownUiStateMapper.map(this.processedText ?: this.text, onUrlClick = onUrlClick)
        // A response whose thought and text both map to null adds no item, but the caller can
        // still record its footer.
        if (thoughtMarkdown == null && modelResponseMarkdown == null) {
          null
        } else {
          // The thought is expanded only while the conversation runs, the step is not final and it
          // is the last step in the list.
          val thought =
            thoughtMarkdown?.let {
              TimelineItemUiState.ModelResponse.ThoughtUiState(
                markdown = it,
                isExpanded =
                  isConversationRunning &&
                    !this.status.isFinalState() &&
                    !isFollowedByAnotherStep,
                itemIndex = itemIndex,
              )
            }
          TimelineItemUiState.ModelResponse(
            key = key,
            markdown = modelResponseMarkdown,
            thought = thought,
          )
        }
      }
      is ToolCallStep -> {
        val id = UserRequestKey(trajectoryId, this.id)
        // The request payload is looked up only while the step waits for the user. The permission
        // description is used only during WAIT_FOR_COMPUTATION, and only when the stored request
        // is a PermissionRequestPayload.
        val payload =
          if (this.status == StepStatus.WAITING_FOR_USER) {
            userRequestMap[id]
          } else {
            null
          }
        val permissionPayload =
          if (this.status == StepStatus.WAIT_FOR_COMPUTATION) {
            userRequestMap[id] as? PermissionRequestPayload
          } else {
            null
          }
        // A pending approval applies only to the step it names by both trajectory id and step id;
        // other steps get null.
        val approvalForThisStep =
          if (
            permissionsApprovalUiState is PermissionsApprovalUiState.Pending &&
              permissionsApprovalUiState.trajectoryId == trajectoryId &&
              permissionsApprovalUiState.stepId == this.id
          ) {
            permissionsApprovalUiState
          } else {
            null
          }
        val response = this.response
        // Tool calls that are not waiting for the user, or whose request type toUiState does not
        // handle, get a null user request state.
        val someInfo = payload?.toUiState(permissionsApprovalUiState = approvalForThisStep)
        val permissionDescription = permissionPayload?.request?.briefDescription()
        TimelineItemUiState.ToolCall(
          key = key,
          trajectoryId = trajectoryId,
          stepId = this.id,
          toolName = this.toolName,
          args = this.args,
          status = this.status,
          payload = this.payload,
          response = response,
          userRequestUiState = someInfo,
          permissionDescription = permissionDescription,
        )
      }
      is UserLogStep -> {
        // A log whose text maps to null produces no item.
        markdownUiStateMapper
          .map(this.text, onUrlClick = onUrlClick)
          ?.let { TimelineItemUiState.UserLog(key, it, severity) }
      }
      else -> {
        // Context and System steps get fixed labels and their own text; any other step type uses
        // its type name and toString.
        val className =
          if (this is ContextStep) "Context"
            else if (this is SystemStep) "System"
            else this.type.name

        TimelineItemUiState.Generic(
          key = key,
          className = className,
          text =
            if (this is ContextStep) this.text
            else if (this is SystemStep) this.text
            else this.toString(),
        )
      }
    }
  }

  /**
   * A null approval state becomes NothingToApprove for permission requests, and request types
   * other than the two handled yield null.
   */
  fun UserRequest<*>.toUiState(permissionsApprovalUiState: PermissionsApprovalUiState?): UserRequestUiState? {
    return when (this) {
      is PermissionRequestPayload ->
        UserRequestUiState.PermissionRequestUiState(
          permissionsApprovalUiState ?: PermissionsApprovalUiState.NothingToApprove
        )
      is AskUserRequest ->
        UserRequestUiState.AskUserUiState(
          question = this.question,
          questionType = toUiStateQuestionType(this.questionType),
          options = this.options,
          sendUserRequestResult = this.sendUserRequestResult,
        )
      else -> null
    }
  }

  companion object {
    /**
     * Key prefix used when the conversation state has no trajectory id.
     */
    private const val ROOT_TRAJECTORY_KEY = "root-trajectory"
  }
}
