/*
 * Supplies an agent and its tools with the services for one run: project, coroutine scope, model,
 * permission checker, session storage, document tracker and a stop flag. Narrower contexts are
 * derived by data-class copy. A sub-agent copy gets its own storage, tracker, checker, no-op
 * planner and stop flag, while a per-tool copy keeps all of these and only swaps the scope and
 * execution data. Permission checks start in isPermissionApproved, which tries an automatic
 * decision first and prompts the user only for approvals that are still missing. Each resolved
 * decision is written into the step's payload, rejections set an error response on the step, and
 * time spent waiting is added to the step's blockedDurationMs.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.UserRequestHandler
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.AgentDocumentTrackerImpl
import com.google.studiobot.agentsdk.models.SimpleModelHandler
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.isPreviouslyApproved
import com.google.studiobot.agentsdk.planning.Planner
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.project.Project

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.time.Clock

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * Context handed to the agent and its tools: a set of functions that the agent/tool can use but
 * are not part of the actual model.
 */
internal data class InvocationContextImpl (
  override val project: Project,
  override val scope: CoroutineScope,
  override val conversationId: String,
  override val trajectoryId: String,
  override val isSubAgent: Boolean,
  override val permissionChecker: PermissionChecker,
  override val planner: Planner,
  override val model: ModelApi,
  override val runConfig: RunConfig,
  override val generationConfig: GenerationConfig,
  override val documentTracker: AgentDocumentTracker,
  override val rootSessionStorage: SessionStorage,
  override val sessionStorage: SessionStorage,
  override val eventDispatcher: (ConversationEvent) -> Unit,
  override val blobFactory: BlobFactory,
  override val fileInteractionHandler: FileInteractionHandler,
  val agentEnvironment: AgentEnvironment,
  val userRequestHandler: UserRequestHandler,
  val currentTrajectory: TrajectoryImpl?,
  val clock: Clock = Clock.System,
  private val isAgentStopped: AtomicBoolean = AtomicBoolean(false),
  override val executionData: MutableToolExecutionDataHolder = ToolExecutionDataHolderImpl(),
) : InvocationContext, BlobFactory by blobFactory {

  /**
   * The cast requires the handler to also implement FileInteractionReporter; otherwise reading
   * this property throws ClassCastException.
   */
  override val fileInteractionReporter: FileInteractionReporter
    get() = fileInteractionHandler as FileInteractionReporter


  /**
   * Read from the model on every access, so it always matches the model in use.
   */
  override val modelConfig: ModelConfig
    get() = model.config


  /**
   * The flag object is shared with per-tool copies, because copy() keeps the same AtomicBoolean,
   * so stopping here is seen by them too; sub-agent contexts get their own flag.
   */
  override fun stopAgent() {
    isAgentStopped.set(true)
  }

  override fun isAgentStopped(): Boolean {
    return this.isAgentStopped.get()
  }

  /**
   * Builds a context that shares the project, scope, conversation id, model, configs, root
   * storage, event dispatcher and blob factory, but isolates the state a sub-agent could change.
   */
  override fun makeSubAgentContext(
    trajectoryId: String,
    currentTrajectory: Trajectory,
    fileInteractionHandler: FileInteractionHandler
  ) : InvocationContext {
    // Requires the root storage to be a DefaultSessionStorage; the sub-agent's storage is obtained
    // from it under the new trajectory id.
    val rootSessionStorage = this.rootSessionStorage as DefaultSessionStorage
    val sessionStorage = rootSessionStorage.getSessionStorageForSubAgent(trajectoryId)
    val documentTracker = AgentDocumentTrackerImpl()
    // Settings are inherited, and the allow list joins the sub-agent's locations with the root's,
    // so locations already allowed at the root stay allowed.
    val permissionChecker = PermissionChecker(
      project,
      permissionChecker.settings,
      sessionStorage.allowListedLocations + this.rootSessionStorage.allowListedLocations
    )
    // Sub-agents do no planning.
    val planner = Planner.noOp
    // A fresh flag lets the sub-agent be stopped without stopping its parent, and the parent's
    // stopAgent does not reach it.
    val isAgentStopped = AtomicBoolean(false)
    // Requires the trajectory to be a TrajectoryImpl, or the cast throws ClassCastException.
    val currentTrajectoryImpl = currentTrajectory as TrajectoryImpl
    return this.copy(
      trajectoryId = trajectoryId,
      isSubAgent = true,
      permissionChecker = permissionChecker,
      planner = planner,
      documentTracker = documentTracker,
      sessionStorage = sessionStorage,
      fileInteractionHandler = fileInteractionHandler,
      currentTrajectory = currentTrajectoryImpl,
      isAgentStopped = isAgentStopped,
      executionData = ToolExecutionDataHolderImpl(),
    )
  }

  /**
   * The SupervisorJob's parent is the current scope's Job, so cancelling the parent cancels the
   * tool's work, while a failure in one tool's child coroutine does not cancel its siblings or the
   * parent; the stop flag stays shared.
   */
  fun getPerToolContext() : InvocationContext {
    return this.copy(
      scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job])),
      executionData = ToolExecutionDataHolderImpl(),
    )
  }

  /**
   * A handler is built for each call, and web search is toggled only on a copy of the generation
   * config, so this context's own config is unchanged.
   */
  override suspend fun queryModel(request: String, systemPrompt: String?, enableWebSearch: Boolean): String? {
    val modelHandler = SimpleModelHandler(
      model,
      runConfig,
      generationConfig.copy(enableWebSearch = enableWebSearch)
    )

    return modelHandler.queryModel(request, systemPrompt)
  }


  /**
   * Registers the request with the handler under this trajectory id and suspends until it is
   * answered.
   */
  override suspend fun <ResultT> requestUserInput(
    step: MutableToolCallStep,
    request: UserRequest<ResultT>
  ): ResultT {
    step.status = StepStatus.WAITING_FOR_USER
    val waitForResultFlow = this.userRequestHandler.addNewRequest(trajectoryId, step, request)
    // Only completed waits add to blockedDurationMs; if await throws, no time is added and the
    // status stays WAITING_FOR_USER.
    val startTime = clock.now().toEpochMilliseconds()
    val result = waitForResultFlow.await()
    val gotAnswerTime = clock.now().toEpochMilliseconds()
    step.blockedDurationMs += gotAnswerTime - startTime
    return result
  }


  /**
   * Supervision mode decides both whether the supervisor model is consulted and whether approvals
   * are cached.
   */
  private fun isSupervisionMode(): Boolean {
    return permissionChecker.settings.agentMode == PermissionPolicy.AgentMode.AGENT_SUPERVISION
  }

  /**
   * Returns a decision without showing the normal prompt; an Ask result means the caller must
   * still prompt for missing approvals.
   */
  private suspend fun getAutomaticDecision(
    step: MutableToolCallStep,
    request: AbstractPermissionRequest,
    context: PermissionChecker.Context,
  ): PermissionDecision {
    // In supervision mode, an operation already approved in this session short-circuits before the
    // checker is consulted.
    if (isSupervisionMode()) {
      val agentSupervisorService = this.agentEnvironment.agentSupervisorService
      if (agentSupervisorService.isPreviouslyApproved(project, request)) {
        return PermissionDecision.Approved(
          "Automatically approved: same operation was already approved in this session.",
          true
        )
      }
    }

    val decision = permissionChecker.getDecision(context, request)

    // Outside supervision mode an Ask is passed back unchanged, so the caller goes straight to the
    // prompt.
    if (decision !is PermissionDecision.Ask || !isSupervisionMode()) {
      return decision
    }

    // The missing-approvals list is empty because this payload only carries the user's choice
    // during the race.
    val originalPayload = PermissionRequestPayload(emptyList(), permissionChecker, request, project)
    // The goal is the text of the latest user query in the trajectory, or null when there is no
    // trajectory or no query.
    val userGoal = currentTrajectory?.steps?.filterIsInstance<UserQueryStep>()?.lastOrNull()?.text
    val supervisorModal = this.agentEnvironment.supervisorModelService

    // Declared outside the block so that both the success path and the failure path can measure
    // time from the moment the race starts.
    var startTime = 0L
    step.status = StepStatus.WAIT_FOR_COMPUTATION
    return this.userRequestHandler.executeWithUserRequestState(
      trajectoryId,
      step,
      originalPayload
    ) {
      startTime = clock.now().toEpochMilliseconds()
      // The supervisor model races against the user's own choice; whichever answers first wins.
      val supervisorJob = scope.async {
        // An approval from the supervisor is cached here, so a repeat of the same request is
        // approved at the top of this method.
        val supervisorDecision = supervisorModal.evaluate(project, request, userGoal)
        if (supervisorDecision is PermissionDecision.Approved) {
          maybeCacheApprovedSupervision(request)
        }
        supervisorDecision
      }
      try {
        val userDecisionDeferred = CompletableDeferred<PermissionDecision>()
        // The user's answer arrives through this callback on the payload and completes the
        // deferred that the select waits on.
        originalPayload.sendUserRequestResult = { userDecisionDeferred.complete(it) }
        select<PermissionDecision> {
          userDecisionDeferred.onAwait {
            it
          }
          supervisorJob.onAwait {
            it
          }
        }
      } catch (e: Throwable) {
        // On failure or cancellation, the supervisor is stopped and the blocked time is still
        // recorded before rethrowing.
        supervisorJob.cancel()
        step.blockedDurationMs += clock.now().toEpochMilliseconds() - startTime
        throw e
      }.also { supervisorJob.cancel() }
        .also { step.blockedDurationMs += clock.now().toEpochMilliseconds() - startTime }
    }

  }

  /**
   * Prefers the permission name of the first given approval option, then that of the request's own
   * approval options, and finally the request's displayName().
   */
  private suspend fun getPermissionName(
      context: PermissionChecker.Context,
      request: AbstractPermissionRequest,
      approvalOptions: List<PermissionRequest.ApprovalOptions>? = null
  ): String = (approvalOptions?.firstOrNull() as? AbstractPermissionRequest.ApprovalOptionsImpl ?:
    (request.getApprovalOptions(context) as? AbstractPermissionRequest.ApprovalOptionsImpl))?.permission?.displayName
    ?: request.displayName()

  private fun setStepDecision(
    step: MutableToolCallStep,
    decision: PermissionDecision
  ) {
    // Requires a PayloadWithPermission on the step, or throws a RuntimeException.
    val oldPayload = (step.payload as? PayloadWithPermission<*>)
      ?: throw RuntimeException("Payload must exist and be of type PayloadWithPermission")
    step.updatePayload(oldPayload.copyWithNewPermission(PermissionRequestResult(decision)))
  }

  /**
   * Maps a decision to true (approved), false (rejected, with an error response set) or null
   * (still undecided, only for automatic Ask).
   */
  private suspend fun processDecisionOutcome(
    step: MutableToolCallStep,
    request: AbstractPermissionRequest,
    context: PermissionChecker.Context,
    decision: PermissionDecision,
    automatic: Boolean,
    approvalOptions: List<PermissionRequest.ApprovalOptions>? = null
  ): Boolean? {
    return when (decision) {
      is PermissionDecision.Approved -> {
        setStepDecision(step, decision)
        // Approvals from either source are cached in supervision mode.
        maybeCacheApprovedSupervision(request)
        true
      }
      is PermissionDecision.Denied -> {
        setStepDecision(step, decision)
        val permissionName = getPermissionName(context, request, approvalOptions)
        // Example with permission name 'P': automatic with rationale "x" gives "Action 'P' was
        // automatically rejected: x", automatic without a rationale gives "...automatically
        // rejected due to user preferences", and a user rejection without one gives "...rejected
        // by the user".
        val rationaleSuffix = decision.rationale?.let { ": $it" } ?: if (automatic) " due to user preferences" else ""
        val modeMessage = if (automatic) "automatically rejected" + rationaleSuffix else "rejected by the user" + rationaleSuffix

        step.response = Response.error(
          "Action '$permissionName' was $modeMessage",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        false
      }
      is PermissionDecision.LockedByAdministrator -> {
        setStepDecision(step, decision)
        val permissionName = getPermissionName(context, request, approvalOptions)
        step.response = Response.error(
          "Action '$permissionName' was rejected because it is locked by an administrator",
          ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
        )
        false
      }
      is PermissionDecision.Ask -> {
        // A user choice must be final, so Ask from the prompt throws instead of returning null.
        if (!automatic) {
          throw RuntimeException("Should not get PermissionDecision.Ask from the user selection")
        }
        null
      }
    }
  }

  private suspend fun maybeCacheApprovedSupervision(request: AbstractPermissionRequest) {
    if (isSupervisionMode()) {
      agentEnvironment.agentSupervisorService.addApproved(request)
    }
  }


  /**
   * Returns if the permission is approved. If a user action is needed to approve/reject the
   * permission, suspends until the action is performed.
   */
  override suspend fun isPermissionApproved(
    step: MutableToolCallStep,
    request: PermissionRequest,
  ): Boolean {
    // The automatic decision and the prompt both use this same context.
    val context = PermissionChecker.Context(this.project, this.permissionChecker)
    val abstractRequest = (request as? AbstractPermissionRequest)
      ?: throw RuntimeException("Received PermissionRequest that is not AbstractPermissionRequest")

    // This may already suspend, during the supervisor race in supervision mode.
    val automaticDecision = getAutomaticDecision(step, abstractRequest, context)

    val resolvedResult = processDecisionOutcome(
      step, abstractRequest, context, automaticDecision, automatic = true
    )
    // A definite automatic answer ends the check here; only Ask continues.
    resolvedResult?.let { return it }

    val missingApprovals =
      permissionChecker.getMissingApprovals(context, abstractRequest)
    // With nothing left to approve the result is true, and no decision is written into the step's
    // payload.
    if (missingApprovals.isNullOrEmpty()) {
      return true
    }

    // The payload lists only the missing approvals, and these are also passed on below so the
    // rejection message can name the right permission.
    val manPayload =  PermissionRequestPayload(missingApprovals, permissionChecker, abstractRequest, project)
    val promptDecision = requestUserInput(step, manPayload)

    // A user Ask throws inside processDecisionOutcome, so only a definite true counts as approval.
    return processDecisionOutcome(
      step, abstractRequest, context, promptDecision, automatic = false, approvalOptions = missingApprovals
    ) == true
  }

  companion object {
    /**
     * Builds a root, non-sub-agent context; the trajectory id defaults to the conversation id.
     */
    internal fun create(
      project: Project,
      conversationId: String,
      trajectoryId: String = conversationId,
      model: ModelApi,
      scope: CoroutineScope,
      permissionSettings: PermissionSettings = PermissionSettings.getPermissionSettings(project),
      planner: Planner = Planner.noOp,
      runConfig: RunConfig = RunConfig(),
      generationConfig: GenerationConfig = GenerationConfig.defaultForAgent(),
      initialChecksums: Map<String, Long> = emptyMap(),
      sessionStorage: SessionStorage? = null,
      documentTracker: AgentDocumentTracker = AgentDocumentTrackerImpl(initialChecksums),
      eventDispatcher: (ConversationEvent) -> Unit = {},
      fileInteractionHandler: FileInteractionHandler =
        FileInteractionHandlerImpl(project, emptyList(), scope),
      agentEnvironment: AgentEnvironment,
      userRequestHandler: UserRequestHandler,
      currentTrajectory: TrajectoryImpl? = null,
      blobFactory: BlobFactory,
      clock: Clock = Clock.System,
    ): InvocationContext {
      // Without given storage, a DefaultSessionStorage keyed by trajectory id is created, and it
      // serves as both the root and the current storage, which makeSubAgentContext relies on.
      val actualSessionStorage = sessionStorage
        ?: DefaultSessionStorage(project, agentEnvironment, trajectoryId)
      val permissionChecker =
        PermissionChecker(project, permissionSettings, actualSessionStorage.allowListedLocations)

      return InvocationContextImpl(
        project = project,
        scope = scope,
        conversationId = conversationId,
        trajectoryId = trajectoryId,
        isSubAgent = false,
        permissionChecker = permissionChecker,
        planner = planner,
        model = model,
        runConfig,
        generationConfig = generationConfig,
        documentTracker = documentTracker,
        rootSessionStorage = actualSessionStorage,
        sessionStorage = actualSessionStorage,
        eventDispatcher = eventDispatcher,
        blobFactory = blobFactory,
        fileInteractionHandler = fileInteractionHandler,
        agentEnvironment = agentEnvironment,
        userRequestHandler = userRequestHandler,
        currentTrajectory = currentTrajectory,
        clock = clock,
      )
    }
  }

}
