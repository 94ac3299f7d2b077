/*
 * Tracks one cascade conversation by its id. A gRPC stream of its state starts at construction and
 * is collected on the IO dispatcher, and each new state is compared with the previous one. Steps
 * whose content changed go into one unbounded channel, and steps that have just entered WAITING go
 * into another. receiveSteps drains both channels by polling every 50 ms, answering interactions
 * through the optional handler before it emits steps. It stops once the isIdle flag and
 * minExpectedSteps, both maintained by send and the stream, say the turn is over. query combines
 * send and trajectory to read a finish step's output as JSON.
 */
package com.android.studio.ml.geminicoder.sdk

import com.android.studio.ml.geminicoder.sdk.internal.ReactiveStateClient
import com.exafunction.codeium.Model
import com.exafunction.codeium.TextOrScopeItem
import com.exafunction.codeium.cortex.CascadeConfig
import com.exafunction.codeium.cortex.CascadeRunStatus
import com.exafunction.codeium.cortex.CascadeUserInteraction
import com.exafunction.codeium.cortex.CortexStepStatus
import com.exafunction.codeium.cortex.CortexStepType
import com.exafunction.codeium.cortex.FilePermissionInteractionSpec
import com.exafunction.codeium.cortex.RequestedInteraction
import com.exafunction.codeium.jetskicortex.CascadeState
import com.exafunction.reactivecomponent.StreamReactiveUpdatesRequest
import com.exafunction.reactivecomponent.StreamReactiveUpdatesResponse
import com.google.geminicoder.Step
import com.google.geminicoder.Trajectory
import com.google.gson.Gson
import com.google.jetski.language_server.CancelCascadeInvocationRequest
import com.google.jetski.language_server.GetCascadeTrajectoryRequest
import com.google.jetski.language_server.HandleCascadeUserInteractionRequest
import com.google.jetski.language_server.LanguageServerServiceGrpc
import com.google.jetski.language_server.SendUserCascadeMessageRequest
import com.google.protobuf.Message
import io.grpc.Context
import io.grpc.stub.StreamObserver
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Streaming starts inside the constructor, so scope must already be active. When handleInteraction
 * is null, waiting steps are dequeued and left unanswered.
 */
class Conversation(
    val conversationId: String,
    private val stub: LanguageServerServiceGrpc.LanguageServerServiceBlockingStub,
    private val stubAsync: LanguageServerServiceGrpc.LanguageServerServiceStub,
    private val config: CascadeConfig,
    private val handleInteraction: ((RequestedInteraction, Step) -> CascadeUserInteraction?)? = null,
    private val scope: CoroutineScope
) {
    /**
     * Guards currentState and minExpectedSteps. The collector holds it across the whole compare,
     * store and emit sequence, so readers never see a half-applied update.
     */
    private val currentStateMutex = Mutex()

    /**
     * Null until the first update arrives, so that first update treats every step as new.
     */
    private var currentState: CascadeState? = null

    /**
     * A replay of 1 gives each new subscriber the most recent state straight away.
     */
    private val _stateFlow = MutableSharedFlow<CascadeState>(replay = 1)
    /**
     * Holds pairs of step index and step content. The same index can be queued several times, once
     * for every update that changes that step. Being unbounded, the collector's send never
     * suspends here.
     */
    private val pendingSteps = Channel<Pair<Int, Step>>(Channel.UNLIMITED)
    /**
     * Holds the step index, the step and the trajectory id for steps that have newly entered
     * WAITING.
     */
    private val pendingInteractions = Channel<Triple<Int, Step, String>>(Channel.UNLIMITED)
    private val isIdle = AtomicBoolean(true)
    /**
     * The number of steps the state must reach before a receiveSteps flow may finish. send sets
     * it, and a stream failure resets it to 0.
     */
    private var minExpectedSteps = 0

    private var reactiveClientJob: Job? = null

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so the channels
        // and mutex above already exist when the collector starts.
        startStream()
    }

    private fun startStream() {
        // The client receives the state class, a function that opens one gRPC stream per request,
        // and the conversation id.
        val streamRequest = ReactiveStateClient(
            CascadeState::class.java,
            { request: StreamReactiveUpdatesRequest ->
                callbackFlow {
                    // Bridges the asynchronous gRPC callbacks into the callbackFlow's channel.
                    val observer = object : StreamObserver<StreamReactiveUpdatesResponse> {
                        override fun onNext(value: StreamReactiveUpdatesResponse) {
                            // While the channel is full, this blocks the gRPC callback thread
                            // instead of dropping the update.
                            trySendBlocking(value)
                        }

                        override fun onError(t: Throwable?) {
                            // Ends the flow with the stream's error.
                            close(t)
                        }

                        override fun onCompleted() {
                            close()
                        }
                    }

                    // Calls started under this forked, cancellable context are cancelled together
                    // with it.
                    val cancellableContext = Context.current().withCancellation()
                    cancellableContext.run(Runnable { stubAsync.streamReactiveUpdates(request, observer) })
                    
                    // Keeps the producer open until the flow is closed or its collector is
                    // cancelled, then cancels the context to end the RPC.
                    awaitClose { cancellableContext.cancel(null) }
                }
            },
            conversationId
        )
        
        // The job is stored so that disconnect can cancel the collection.
        reactiveClientJob = scope.launch(Dispatchers.IO) {
            try {
                streamRequest.collect { newState ->
                    currentStateMutex.withLock {
                        val oldState = currentState
                        // Must run before currentState is replaced, because the comparison needs
                        // the previous state. The emit afterwards lets subscribers see a state
                        // whose steps are already queued.
                        processStateUpdate(oldState, newState)
                        currentState = newState
                        _stateFlow.emit(newState)
                    }
                }
            } catch (e: Throwable) {
                // After a real stream failure, resetting both values lets a waiting receiveSteps
                // finish once its queue is empty, instead of polling forever. Cancellation skips
                // the reset, and in both cases the exception is rethrown.
                if (e !is CancellationException) {
                    currentStateMutex.withLock { minExpectedSteps = 0 }
                    isIdle.set(true)
                }
                throw e
            }
        }
    }

    private suspend fun processStateUpdate(oldState: CascadeState?, newState: CascadeState) {
        val oldSteps = oldState?.trajectory?.stepsList ?: emptyList()
        val newSteps = newState.trajectory.stepsList

        // Indexes past the old length map to null, so appended steps always count as changed. For
        // example, with 3 old steps and 5 new ones, indexes 3 and 4 are queued, plus any of 0 to 2
        // whose content differs.
        val oldStepsByIndex = oldSteps.withIndex().associate { (index, step) -> index to step }

        newSteps.forEachIndexed { i, newStep ->
            val oldStep = oldStepsByIndex[i]
            if (oldStep != newStep) {
                pendingSteps.send(i to newStep)
            }
        }

        // Only indexes that are waiting now but were not before get queued, so a step that stays
        // waiting across updates reaches the handler once. For example, old {2} and new {2, 4}
        // give {4}.
        val oldWaiting = oldSteps.withIndex().filter { it.value.status == CortexStepStatus.CORTEX_STEP_STATUS_WAITING }.map { it.index }.toSet()
        val newWaiting = newSteps.withIndex().filter { it.value.status == CortexStepStatus.CORTEX_STEP_STATUS_WAITING }.map { it.index }.toSet()
        val diffWaiting = newWaiting - oldWaiting

        // Sorted so interactions are handled in step order.
        diffWaiting.sorted().forEach { i ->
            pendingInteractions.send(Triple(i, newSteps[i], newState.trajectory.trajectoryId))
        }
        
        if (newState.status == CascadeRunStatus.CASCADE_RUN_STATUS_IDLE) {
            isIdle.set(true)
        } else {
            isIdle.set(false)
        }
    }

    /**
     * Marks the conversation idle because no further status updates will arrive after the
     * collection is cancelled.
     */
    fun disconnect() {
        reactiveClientJob?.cancel()
        isIdle.set(true)
    }

    /**
     * Only asks the server to cancel. Local state changes solely through later stream updates.
     */
    fun stop() {
        stub.cancelCascadeInvocation(
            CancelCascadeInvocationRequest.newBuilder()
                .setCascadeId(conversationId)
                .build()
        )
    }

    /**
     * Sends a text prompt to the conversation.
     * Use [receiveSteps] in order to retrieve the steps of the trajectory.
     *
     * @param prompt The prompt to send. If the prompt is null, the request is sent without any items.
     * @param blocking Passed to the server as the request's blocking flag.
     * @param model Optionally overrides the model for this request. If provided, modifies the CascadeConfig.
     */
    fun send(prompt: String?, blocking: Boolean = false, model: Model? = null) {
        // Will be marked as idle on the first state update with IDLE status
        isIdle.set(false)
        
        // Only a non-null prompt raises the target. For example, with 4 steps now it becomes 5,
        // and receiveSteps keeps polling until the state holds at least 5 steps.
        if (prompt != null) {
            // Blocks to take the state lock from non-suspending code.
            runBlocking {
                currentStateMutex.withLock {
                    minExpectedSteps = (currentState?.trajectory?.stepsList?.size ?: 0) + 1
                }
            }
        }
        
        val items = mutableListOf<TextOrScopeItem>()
        if (prompt != null) {
            items.add(
                TextOrScopeItem.newBuilder().setText(prompt).build()
            )
        }
        
        // Builds a modified copy, so the stored config stays unchanged for later calls.
        val cascadeConfig = if (model != null) {
            val builder = CascadeConfig.newBuilder().mergeFrom(config)
            builder.plannerConfigBuilder.requestedModelBuilder.setModel(model)
            builder.build()
        } else {
            config
        }

        val request = SendUserCascadeMessageRequest.newBuilder()
            .setCascadeId(conversationId)
            .addAllItems(items)
            .setCascadeConfig(cascadeConfig)
            .setBlocking(blocking)
            .build()

        // A blocking call whose response is ignored. Steps arrive only through the stream.
        stub.sendUserCascadeMessage(request)
    }

    /**
     * Every call drains the same shared channels, so two concurrent collectors split the steps
     * between them. Interactions are handled before each step is emitted.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun receiveSteps(): Flow<Pair<Int, Step>> = channelFlow {
        while (true) {
            processPendingInteractions()

            // Non-suspending. After a success the loop skips the delay, so a backlog drains
            // without pauses.
            val stepResult = pendingSteps.tryReceive()
            if (stepResult.isSuccess) {
                send(stepResult.getOrThrow())
                continue
            }

            // After all pending steps & interactions were handled, check if we complete.
            if (isIdle.get() && pendingSteps.isEmpty) {
                // For example, with minExpectedSteps at 5 and only 4 steps in the current state,
                // polling continues.
                val shouldComplete = currentStateMutex.withLock {
                    val currentSteps = currentState?.trajectory?.stepsList?.size ?: 0
                    currentSteps >= minExpectedSteps
                }

                if (shouldComplete) {
                    break
                }
            }
            
            // Wait for state updates
            delay(50)
        }
    }

    /**
     * Returns a flow of the conversation's steps in simplified form.
     */
    fun receiveSimplifiedSteps(): Flow<SimplifiedStep> = channelFlow {
        // Converts each step from receiveSteps with SimplifiedStep.from, keeping its index.
        receiveSteps()
            .collect { (index, step) ->
                send(SimplifiedStep.from(index, step))
            }
    }

    /**
     * Returns a flow of the conversation states.
     */
    fun receiveStateUpdates(): SharedFlow<CascadeState> {
        // A read-only view. New subscribers first receive the latest state.
        return _stateFlow.asSharedFlow()
    }

    /**
     * A blocking server fetch that does not read or change the streamed state.
     */
    fun trajectory(): Trajectory {
        return stub.getCascadeTrajectory(
            GetCascadeTrajectoryRequest.newBuilder()
                .setCascadeId(conversationId)
                .build()
        ).trajectory
    }

    /**
     * Blocking call to send a prompt and retrieve the result according to the provided prompt's schema.
     */
    inline fun <reified T> query(prompt: String): T {
        // Counts the steps before sending, then searches only the new indexes from last to first,
        // so it finds the latest finish step of this turn. For example, with 6 steps before and 9
        // after, it checks 8, 7 and 6. If no steps were added the loop never runs and the
        // exception is thrown.
        val originalNumSteps = trajectory().stepsList.size
        send(prompt, blocking = true)
        val newSteps = trajectory()

        var finishStep: Step? = null
        for(i in newSteps.stepsList.size-1 downTo originalNumSteps) {
            if (newSteps.stepsList[i].type == CortexStepType.CORTEX_STEP_TYPE_FINISH) {
                finishStep = newSteps.stepsList[i]
                break
            }
        }
        if (finishStep == null) throw RuntimeException("no finish step found in the new trajectory")
        val json = finishStep.finish.outputString
        return Gson().fromJson(json, T::class.java)
    }

    /**
     * Drains every queued interaction in a single pass. Without a handler, entries are discarded.
     */
    private fun processPendingInteractions() {
        while (true) {
            val result = pendingInteractions.tryReceive()
            if (result.isFailure) break
            val (index, step, trajId) = result.getOrThrow()

            if (handleInteraction != null) {
                var req = step.requestedInteraction
                // Check dynamic step payloads if this is a permission request
                if (req.interactionCase == RequestedInteraction.InteractionCase.INTERACTION_NOT_SET && step.stepCase != Step.StepCase.STEP_NOT_SET) {
                    val stepFieldDesc = step.descriptorForType.findFieldByNumber(step.stepCase.number)
                    val stepPayload = step.getField(stepFieldDesc) as? Message
                    if (stepPayload != null) {
                        val fileReqFieldDesc = stepPayload.descriptorForType.findFieldByName("file_permission_request")
                        if (fileReqFieldDesc != null && stepPayload.hasField(fileReqFieldDesc)) {
                            val fileReqRaw = stepPayload.getField(fileReqFieldDesc)
                            if (fileReqRaw is FilePermissionInteractionSpec) {
                                req = RequestedInteraction.newBuilder().setFilePermission(fileReqRaw).build()
                            }
                        }
                    }
                }

                // Runs in the receiveSteps coroutine, so a slow handler delays step emission. A
                // null result sends nothing.
                val userRes = handleInteraction.invoke(req, step)
                if (userRes != null) {
                    // The trajectory id and step index come from the queue entry, so the handler
                    // does not need to set them.
                    val finalRes = userRes.toBuilder()
                        .setTrajectoryId(trajId)
                        .setStepIndex(index)
                        .build()

                    stub.handleCascadeUserInteraction(
                        HandleCascadeUserInteractionRequest.newBuilder()
                            .setCascadeId(conversationId)
                            .setInteraction(finalRes)
                            .build()
                    )
                }
            }
        }
    }
}
