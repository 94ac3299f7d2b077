/*
 * Runs and saves one top-level agent conversation. Its trajectory of steps is driven by a delegate
 * chosen at construction, and its public metadata and state flows are combined from base metadata,
 * internal status, pending user requests, delegate state and planner state. submitUserQuery starts
 * a turn under stateMutex or queues the text as a steering message; runTurn then keeps draining
 * queued messages before it sets the status back to READY. After a turn, and after rollback, clear
 * and rename, save writes the finished steps as JSON lines, the remaining steps as a JSON array,
 * and the metadata, each through a temporary file moved into place. load reads the two step files
 * back in that order.
 */
package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.PersistableStep
import com.google.studiobot.agentsdk.trajectory.Step
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.encodeToString
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.asData
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.tools.FileInteractionHandlerImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.InvocationContextImpl
import com.google.studiobot.agentsdk.tools.getAllToolSets
import com.google.studiobot.agentsdk.trajectory.ToolCallPayloadSnapshotter
import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.CompressionStepImpl
import com.google.studiobot.agentsdk.trajectory.DefaultTrajectory
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.ToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobFactory
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlin.time.Clock
import kotlinx.collections.immutable.toImmutableMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * File names inside the folder named by the conversation id.
 */
private const val METADATA_JSON = "metadata.json"
private const val IMMUTABLE_STEPS_JSONL = "steps.jsonl"
private const val IN_PROGRESS_STEPS_JSON = "in_progress_steps.json"

private const val STEP_LISTS_V1_JSON = "steps.json"

internal fun List<PersistableStep>.toJsonl(): String = joinToString("\n", postfix = "\n") {
  TopLevelConversation.json.encodeToString(it)
}

/**
 * Length of the leading run of final-state steps. For [done, done, running, done] it returns 2,
 * and the last done step goes with the in-progress part so the order is kept; if every step is
 * final it returns size.
 */
internal fun List<PersistableStep>.getFirstImmutableStepCount(): Int {
  return indexOfFirst { !it.isFinalState() }.let { if (it == -1) size else it }
}

/**
 * Precedence is CLOSED, then pending user requests, then RUNNING. For example, RUNNING with one
 * pending request gives WAITING_FOR_USER, and READY with no requests gives READY.
 */
fun computeConversationStatus(
    internalStatus: InternalConversationStatus,
    userRequests: Map<UserRequestKey, UserRequest<*>>,
): ConversationStatus =
  when {
    internalStatus == InternalConversationStatus.CLOSED -> ConversationStatus.CLOSED
    userRequests.isNotEmpty() -> ConversationStatus.WAITING_FOR_USER
    internalStatus == InternalConversationStatus.RUNNING -> ConversationStatus.RUNNING
    else -> ConversationStatus.READY
  }

/**
 * WAITING_FOR_USER maps to READY because waiting is derived from the request map and is not stored
 * as an internal status.
 */
internal fun ConversationStatus.toInternal(): InternalConversationStatus =
    when (this) {
      ConversationStatus.READY -> InternalConversationStatus.READY
      ConversationStatus.RUNNING -> InternalConversationStatus.RUNNING
      ConversationStatus.WAITING_FOR_USER -> InternalConversationStatus.READY
      ConversationStatus.CLOSED -> InternalConversationStatus.CLOSED
    }

fun ModelId.toPersistedModelId(): PersistedModelId =
    when (this) {
      is ModelId.Default -> PersistedModelId(providerClass)
      is ModelId.Custom -> PersistedModelId(providerClass, providerName, id)
    }

/**
 * A non-null id yields a Custom id with the provider name; otherwise the result is a Default id
 * for the provider class.
 */
fun PersistedModelId.toModelId(): ModelId =
    id?.let { ModelId.Custom(providerClass, providerName = providerName, id = it) }
        ?: ModelId.Default(providerClass)

/**
 * Returns the same event type with fromSlashCommand set. Because the when is an expression, it
 * must cover every subtype, so a new event type needs a branch here.
 */
internal fun ConversationEvent.fromSlashCommand(): ConversationEvent =
    when (this) {
      is ConversationEvent.ModelInteractionFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelRequestFailed -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelRequestStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ModelResponseReceived -> copy(fromSlashCommand = true)
      is ConversationEvent.SkillLoadingFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.SkillLoadingStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandInvoked -> copy(fromSlashCommand = true)
      is ConversationEvent.SlashCommandStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.StepAdded -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallRemapped -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolCallStatusChanged -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolLoadingFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.ToolLoadingStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryCleared -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryModified -> copy(fromSlashCommand = true)
      is ConversationEvent.TrajectoryUpdaterFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.UserQueryFinished -> copy(fromSlashCommand = true)
      is ConversationEvent.UserQueryStarted -> copy(fromSlashCommand = true)
      is ConversationEvent.ConversationSaved -> copy(fromSlashCommand = true)
    }

/**
 * Atomic move that takes care of unsupporting filesystems.
 *
 * Some filesystems may not support atomic move. In that case we fall back to a non atomic move,
 * which might result in an invalid conversation on crash.
 */
internal fun Path.moveAtomicallyTo(to: Path) {
  try {
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  } catch (e: AtomicMoveNotSupportedException) {
    // Non atomic move as fallback
    Files.move(this, to, StandardCopyOption.REPLACE_EXISTING)
  }
}

/**
 * Returns the list held before the reset and leaves the flow holding an empty list.
 */
internal fun <T> MutableStateFlow<List<T>>.getAndClear(): List<T> {
  val list = this.value
  this.value = emptyList()
  return list
}

/**
 * Judges a step only by its status.
 */
internal val FINAL_STATE_LOGIC_V1: (Step) -> Boolean = { it.status.isFinalState() }

/**
 * Asks the step itself; this matches the check getFirstImmutableStepCount applies to persistable
 * steps.
 */
internal val FINAL_STATE_LOGIC_V2: (Step) -> Boolean = { it.isFinalState() }

const val INTERNAL_ERROR_WITH_MESSAGE =
  "An internal error has occurred: %s\nPlease file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

const val INTERNAL_ERROR =
  "An internal error has occurred, please file a bug (`Help` > `Submit a Bug Report...`), and make sure to manually include your log file (`Help` > `Collect Logs and Diagnostic Data`)"

const val QUERY_CANCELLED_MESSAGE = "AI response has been stopped."

/**
 * A conversation of the assistant's tool window. Its turns run through a [ConversationDelegate]
 * ([CoreConversationDelegate]); it is saved in `<conversation storage>/<id>` as [METADATA_JSON],
 * [IMMUTABLE_STEPS_JSONL] (the finished steps) and [IN_PROGRESS_STEPS_JSON] (the others).
 */
class TopLevelConversation
/**
 * Used by load with restored metadata and steps; the public constructor passes null and an empty
 * list.
 */
private constructor(
  agentConfiguration: AgentConfiguration,
  blobFactory: BlobFactory?,
  override val project: Project,
  private val environment: AgentEnvironment,
  parentScope: CoroutineScope,
  clock: Clock,
  restored: PersistedMetadata?,
  restoredSteps: List<Step>,
) : BaseConversationImpl(agentConfiguration, blobFactory, clock), ManagedConversation {

  // Creates a new conversation. With initializeNewConversation it launches initializeIfNeeded so
  // the system setup runs before the first query.
  constructor(
    agentConfiguration: AgentConfiguration,
    blobFactory: BlobFactory? = null,
    project: Project,
    environment: AgentEnvironment,
    scope: CoroutineScope,
    initializeNewConversation: Boolean = false,
    clock: Clock = Clock.System,
  ) : this(agentConfiguration, blobFactory, project, environment, scope, clock, null, emptyList()) {
    if (initializeNewConversation) scope.launch { initializeIfNeeded() }
  }

  // A restored conversation keeps its id, which also names its storage folder.
  override val id: String = restored?.id ?: UUID.randomUUID().toString()

  // The SupervisorJob is a child of the parent's Job. Cancelling the parent ends this scope,
  // shutdown's scope.cancel leaves the parent running, and one failing child does not cancel its
  // siblings.
  private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

  override val agentEnvironment: AgentEnvironment
    get() = environment

  // The snapshotter is built from every tool set and serves both the trajectory and the payload
  // restore of loaded tool call steps.
  private val payloadSnapshotter = ToolCallPayloadSnapshotter(getAllToolSets(environment.toolsProviders, project))

  // Saved steps get their payloads rebuilt, and step ids continue from the saved counter (0 when
  // new) so new ids do not collide with loaded ones. Trajectory events are routed to dispatch.
  override val trajectory: DefaultTrajectory =
    DefaultTrajectory(id, restoredSteps.map(::withRestoredPayload), restored?.trajectoryNextId ?: 0, clock, payloadSnapshotter)
      .also { it.eventDispatcher = ::dispatch }

  // Only a ToolCallStepImpl without a payload is changed, in place, with a payload restored from
  // its snapshot.
  private fun withRestoredPayload(step: Step): Step {
    if (step is ToolCallStepImpl && step.payload == null) step.payload = payloadSnapshotter.restore(step.payloadSnapshot)
    return step
  }

  override val conversationTrajectory: DefaultTrajectory
    get() = trajectory

  override val conversationAgentConfiguration: AgentConfiguration
    get() = agentConfiguration

  override val agentsMdDynamicDiscoverer = AgentsMdDynamicDiscoverer(project, environment.agentsMdFileProviders, trajectory)

  private val userRequestHandler = UserRequestHandlerImpl()
  private val stateMutex = Mutex()
  private val saveMutex = Mutex()
  // Holds only READY, RUNNING or CLOSED. submitUserQuery and runTurn change it while holding
  // stateMutex.
  private val internalStatus = MutableStateFlow(InternalConversationStatus.READY)
  private val plannerState = MutableStateFlow<PlannerState>(PlannerState.Idle)
  private val fileInteractionHandler = FileInteractionHandlerImpl(project, listOf(agentsMdDynamicDiscoverer), scope)

  // Gives the delegate the discoverer and a way to run code under stateMutex, so its queue changes
  // line up with the status checks made here.
  private val channel =
    object : ConversationDelegate.ConversationChannel {
      override val agentsMdDynamicDiscoverer: TrajectoryUpdater
        get() = this@TopLevelConversation.agentsMdDynamicDiscoverer

      override suspend fun <T> holdConversationStateMutex(block: suspend () -> T): T = stateMutex.withLock { block() }
    }

  // Picked once by the flag at construction and kept for the life of the conversation.
  private val delegate: ConversationDelegate =
    if (StudioBotFlags.getInstance().isLocalAgentHarnessEnabled()) {
      com.android.studio.ml.geminicoder.conversations.JetskiConversationDelegate(trajectory, project, channel, scope = scope)
    } else {
      CoreConversationDelegate(trajectory, agentConfiguration, channel)
    }

  // A restored conversation always starts as READY. A new one has no title, creation and
  // modification time set to now, and lastUserQueryTime 0.
  private val baseMetadata =
    MutableStateFlow(
      restored?.toConversationMetadata(ConversationStatus.READY)
        ?: clock.now().toEpochMilliseconds().let { now ->
          ConversationMetadata(id, null, ConversationStatus.READY, false, ConversationTimestamps(now, 0L, now))
        }
    )
  private var modelId: PersistedModelId? = restored?.modelId

  // These fields are written by configureWith and by turns, and read from other coroutines.
  @Volatile private var model: ModelApi? = null
  @Volatile private var runConfig = RunConfig()
  @Volatile private var generationConfig = GenerationConfig.defaultForAgent()
  @Volatile private var runningJob: Job? = null
  @Volatile private var runningContext: InvocationContext? = null

  // The status is always recomputed from internalStatus and the pending requests. Eager sharing
  // keeps the value current from construction.
  override val metadata: StateFlow<ConversationMetadata> =
    combine(baseMetadata, internalStatus, userRequestHandler.requests) { meta, status, requests ->
        meta.copy(status = computeConversationStatus(status, requests))
      }
      .stateIn(scope, SharingStarted.Eagerly, baseMetadata.value)

  // The initial value takes the trajectory's current steps, so loaded steps show before the
  // combined flow first emits.
  override val state: StateFlow<ConversationState> =
    combine(trajectory.stepsFlow, metadata, userRequestHandler.requests, delegate.state, plannerState) { steps, meta, requests, delegateState, planner ->
        ConversationState(meta.status, TrajectorySnapshot(id, steps), requests, delegateState.steeringMessages, meta, planner)
      }
      .stateIn(scope, SharingStarted.Eagerly, ConversationState(ConversationStatus.READY, TrajectorySnapshot(id, trajectory.steps), metadata = baseMetadata.value))

  // Recomputed on every access from the project's storage root and the id.
  private val storageDir: Path
    get() = project.getConversationStorage(environment.conversationStoragePathProvider).resolve(id)

  // Must be called before submitUserQuery, which throws without a model. The persisted model id is
  // derived from the model's config.
  override suspend fun configureWith(model: ModelApi, runConfig: RunConfig, generationConfig: GenerationConfig) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
    modelId = ModelId.getId(model.config).toPersistedModelId()
    baseMetadata.update { it.copy(modelId = ModelId.getId(model.config)) }
    (environment as? DefaultAgentEnvironment)?.model = model
  }

  override suspend fun submitUserQuery(text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) {
    val model = model ?: throw IllegalStateException("Conversation $id has no model; configure it first")
    // If a turn is running, the text is queued and this call returns at once, to be answered by
    // that turn's loop. Otherwise the status becomes RUNNING in the same lock hold, so two callers
    // cannot both start a turn.
    val startsTurn =
      stateMutex.withLock {
        if (internalStatus.value == InternalConversationStatus.RUNNING) {
          delegate.queueMessageLocked(text, blobs, payloads)
          false
        } else {
          internalStatus.value = InternalConversationStatus.RUNNING
          true
        }
      }
    if (!startsTurn) return
    val now = clock.now().toEpochMilliseconds()
    // Sets the title only when none exists yet, using the first non-blank line, trimmed and cut to
    // 128 characters. For example, "\n  Fix build \nmore" gives "Fix build".
    baseMetadata.update {
      it.copy(
        title = it.title ?: text.lineSequence().firstOrNull { line -> line.isNotBlank() }?.trim()?.take(128),
        timestamps = it.timestamps.copy(lastUserQueryTime = now, lastModificationTime = now),
      )
    }
    // The caller waits for the whole turn, including the queued messages it drains; stop cancels
    // the turn through runningJob.
    val job = scope.launch { runTurn(model, text, blobs, payloads) }
    runningJob = job
    job.join()
  }

  private suspend fun runTurn(model: ModelApi, text: String, blobs: List<Blob>, payloads: List<UserQueryStep.UserQueryPayload>) {
    var error: Throwable? = null
    // Set once the status went back to READY in the same lock hold that found the queue empty.
    var released = false
    // A new turn leaves the plan that was up for review; a /plan turn that ends with the plan written puts it up.
    plannerState.value = PlannerState.Idle
    val planning = SlashCommandProvider.findCommandFromQuery(text)?.name == "plan"
    dispatch(ConversationEvent.UserQueryStarted(id))
    // Tools run in scopes under the turn's own job, which ends with the turn.
    val turnJob = SupervisorJob()
    try {
      coroutineScope {
        val context =
          InvocationContextImpl.create(
            project = project,
            conversationId = id,
            model = model,
            scope = CoroutineScope(coroutineContext + turnJob),
            runConfig = runConfig,
            generationConfig = generationConfig,
            eventDispatcher = ::dispatch,
            fileInteractionHandler = fileInteractionHandler,
            agentEnvironment = environment,
            userRequestHandler = userRequestHandler,
            currentTrajectory = trajectory,
            blobFactory = blobFactoryOrDefault(),
            clock = clock,
          )
        runningContext = context
        // Sets up the system step before any slash command runs against the trajectory.
        initializeIfNeeded()
        setupDynamicContext(listOfNotNull(environment.getCurrentEditorFile()))
        // Commands handled by the interpreter end the turn's main step. Otherwise a matching
        // provider command runs first, and the query goes to the delegate unless that command
        // emptied the trajectory.
        if (!SlashCommandsInterpreter.handle(text, trajectory, context, toolCallProcessor, environment)) {
          val command = SlashCommandProvider.findCommandFromQuery(text)
          if (command != null) {
            command.perform(EnvironmentImpl(trajectory, context, toolCallProcessor, environment), text, SlashCommandProvider.getArguments(text))
          }
          // A model command that emptied the history (/clear) leaves nothing to ask.
          if (command == null || trajectory.steps.isNotEmpty()) {
            // Adds the system step again if the command removed it, and does nothing otherwise.
            initializeIfNeeded()
            delegate.executeQuery(text, blobs, payloads, context, toolCallProcessor)
          }
        }
        // The steering queue is checked under stateMutex, and READY is set in the same lock hold
        // that finds it empty. A submitUserQuery that takes the lock afterwards therefore starts a
        // new turn instead of queuing a message no loop would read.
        while (stateMutex.withLock {
            delegate.state.value.steeringMessages.isNotEmpty().also {
              if (!it) {
                internalStatus.value = InternalConversationStatus.READY
                released = true
              }
            }
          }) {
          delegate.executeQueuedMessages(context, toolCallProcessor)
        }
      }
    } catch (e: CancellationException) {
      error = e
      trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), Severity.INFO, QUERY_CANCELLED_MESSAGE))
      withContext(NonCancellable) { delegate.onCancelled() }
    } catch (e: Exception) {
      error = e
      LOG.warn("Agent turn of conversation $id failed", e)
      trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), Severity.ERROR, INTERNAL_ERROR_WITH_MESSAGE.format(e.message)))
    } finally {
      // NonCancellable lets cleanup finish after a cancel: it ends tool jobs, drops the context,
      // clears pending requests, marks a /plan turn as Completed if the plan file exists, saves,
      // and dispatches the finished event with the error, or null on success.
      withContext(NonCancellable) {
        turnJob.cancel()
        runningContext = null
        userRequestHandler.clear()
        val plan = ArtifactDirectory.getArtifactDirectoryPath(project, id).resolve(Artifact.IMPLEMENTATION_PLAN.fileName)
        if (planning && Files.exists(plan)) plannerState.value = PlannerState.Completed
        // Skipped once the loop has set READY itself. A new turn may already have set RUNNING by
        // then, and resetting the status would wrongly undo it.
        if (!released) stateMutex.withLock { internalStatus.value = InternalConversationStatus.READY }
        touch()
        // A failed save is only logged, so UserQueryFinished is still dispatched.
        runCatching { save() }.onFailure { LOG.warn("Could not save conversation $id", it) }
        dispatch(ConversationEvent.UserQueryFinished(id, error))
      }
    }
  }

  private suspend fun initializeIfNeeded() {
    // Any SystemStep in the trajectory counts as already initialized.
    if (trajectory.steps.any { it is SystemStep }) return
    delegate.initialize(promptSections().toImmutableMap(), toolFunctions())
  }

  private fun touch() {
    val now = clock.now().toEpochMilliseconds()
    baseMetadata.update { it.copy(timestamps = it.timestamps.copy(lastModificationTime = now)) }
  }

  // Cuts the trajectory at the last user query. For [S, Q1, R1, Q2, R2], last is 3: false keeps
  // [S, Q1, R1, Q2], and true keeps [S, Q1, R1]. With no user query, nothing changes and nothing
  // is saved.
  override suspend fun rollback(removeLastUserQuery: Boolean) {
    val steps = trajectory.steps
    val last = steps.indexOfLast { it is UserQueryStep }
    if (last == -1) return
    trajectory.setSteps(steps.subList(0, if (removeLastUserQuery) last else last + 1))
    touch()
    save()
  }

  override suspend fun clear() {
    // Stops the running turn first so it cannot add steps after the trajectory is cleared.
    stop()
    trajectory.clear()
    delegate.clearQueuedMessages()
    touch()
    save()
  }

  override suspend fun rename(newTitle: String) {
    // Caps the title at 128 characters, like the automatic title, and marks it custom.
    baseMetadata.update { it.copy(title = newTitle.take(128), hasCustomTitle = true) }
    touch()
    save()
  }

  // Asks the running agent to stop and empties the queue so the turn's loop finds nothing more to
  // run. It then cancels the last turn and waits for it; on a finished job that returns at once.
  override suspend fun stop() {
    runningContext?.stopAgent()
    delegate.clearQueuedMessages()
    runningJob?.cancelAndJoin()
  }

  override fun resetPlanningMode() {
    plannerState.value = PlannerState.Idle
  }

  override suspend fun getBlobFactory(): BlobFactory = blobFactoryOrDefault()

  // Cancelling the conversation's own scope ends the eagerly shared flows and any work launched on
  // it.
  override suspend fun shutdown(save: Boolean) {
    stop()
    if (save) save()
    scope.cancel()
  }

  override fun addListener(listener: ConversationListener) = super<BaseConversationImpl>.addListener(listener)

  override fun removeListener(listener: ConversationListener) = super<BaseConversationImpl>.removeListener(listener)

  // Captures what save writes. The status is not stored, which is why a restored conversation
  // starts as READY.
  private fun persistedMetadata(): PersistedMetadata {
    val meta = baseMetadata.value
    return PersistedMetadata(
      id = id,
      agentConfiguration = agentConfiguration.asData(),
      title = meta.title,
      trajectoryNextId = trajectory.nextIdCounter.get(),
      creationTime = meta.timestamps.creationTime,
      lastUserQueryTime = meta.timestamps.lastUserQueryTime,
      lastModificationTime = meta.timestamps.lastModificationTime,
      modelId = modelId,
      visitedFiles = fileInteractionHandler.visitedFiles,
      hasCustomTitle = meta.hasCustomTitle,
    )
  }

  // Steps that are not PersistableStep are left out of both saving and export.
  private fun persistableSteps(): List<PersistableStep> = trajectory.steps.filterIsInstance<PersistableStep>()

  // Unlike save, the export puts every persistable step in one JSON lines string, whatever its
  // state.
  override suspend fun getExportMetadataAndSteps(): Pair<String, String> =
    json.encodeToString(PersistedMetadata.serializer(), persistedMetadata()) to persistableSteps().toJsonl()

  /**
   * Writes the conversation to its folder; each file is replaced at once. One save runs at a time (two
   * at once, such as a turn's last and an edit's rollback, moved each other's temporary files away).
   */
  suspend fun save() =
    saveMutex.withLock {
      // Runs on the IO dispatcher. The two step files are written before the metadata, and each
      // file is replaced as a whole.
      withContext(Dispatchers.IO) {
        val dir = storageDir
        Files.createDirectories(dir)
        val steps = persistableSteps()
        val immutableCount = steps.getFirstImmutableStepCount()
        writeReplacing(dir.resolve(IMMUTABLE_STEPS_JSONL), steps.subList(0, immutableCount).toJsonl())
        writeReplacing(
          dir.resolve(IN_PROGRESS_STEPS_JSON),
          json.encodeToString(ListSerializer(PolymorphicSerializer(PersistableStep::class)), steps.subList(immutableCount, steps.size)),
        )
        writeReplacing(dir.resolve(METADATA_JSON), json.encodeToString(PersistedMetadata.serializer(), persistedMetadata()))
        dispatch(ConversationEvent.ConversationSaved(id))
      }
    }

  // The temporary file sits beside the target with a fixed ".tmp" name, so the move stays in one
  // directory. Because the name is fixed, overlapping saves of one conversation must not run,
  // which saveMutex ensures.
  private fun writeReplacing(target: Path, text: String) {
    val temp = target.resolveSibling(target.fileName.toString() + ".tmp")
    Files.writeString(temp, text)
    temp.moveAtomicallyTo(target)
  }

  companion object {
    private val LOG = Logger.getInstance(TopLevelConversation::class.java)

    val json: Json = Json {
      ignoreUnknownKeys = true
      classDiscriminator = "@type"
      serializersModule = SerializersModule {
        polymorphic(PersistableStep::class) {
          subclass(SystemStepImpl::class)
          subclass(FunctionStepImpl::class)
          subclass(BasicContextStepImpl::class)
          subclass(UserQueryStepImpl::class)
          subclass(ModelResponseStepImpl::class)
          subclass(ToolCallStepImpl::class)
          subclass(UserLogStepImpl::class)
          subclass(CompressionStepImpl::class)
        }
      }
    }

    /** The metadata saved in [dir], or null if there is none that can be read. */
    fun readMetadata(dir: Path): PersistedMetadata? =
      runCatching { json.decodeFromString(PersistedMetadata.serializer(), Files.readString(dir.resolve(METADATA_JSON))) }.getOrNull()

    /** Loads the conversation saved in [dir]. */
    fun load(
      dir: Path,
      metadata: PersistedMetadata,
      agentConfiguration: AgentConfiguration,
      project: Project,
      environment: AgentEnvironment,
      scope: CoroutineScope,
      clock: Clock,
    ): TopLevelConversation {
      // Reads finished steps first and in-progress steps after them, the order save split them in.
      // A missing file adds no steps, and a decoding error is thrown to the caller.
      val steps = mutableListOf<Step>()
      val jsonl = dir.resolve(IMMUTABLE_STEPS_JSONL)
      if (Files.exists(jsonl)) {
        Files.readAllLines(jsonl).filter { it.isNotBlank() }.forEach { steps += json.decodeFromString(PolymorphicSerializer(PersistableStep::class), it) }
      }
      val inProgress = dir.resolve(IN_PROGRESS_STEPS_JSON)
      if (Files.exists(inProgress)) {
        steps += json.decodeFromString(ListSerializer(PolymorphicSerializer(PersistableStep::class)), Files.readString(inProgress))
      }
      // Loaded conversations get no blob factory here; the restored metadata supplies the id,
      // title, times, model id and next step id.
      return TopLevelConversation(agentConfiguration, null, project, environment, scope, clock, metadata, steps)
    }
  }
}

/** The steps of a trajectory at one moment, as a conversation's state shows them. */
private data class TrajectorySnapshot(override val id: String, override val steps: List<Step>) : Trajectory
