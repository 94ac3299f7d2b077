package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow

/** Keeps the questions a conversation's tool calls wait on. */
interface UserRequestHandler {
  val requests: StateFlow<Map<UserRequestKey, UserRequest<*>>>

  /** Registers [request] for [step]; the result completes when the user answers. */
  fun <ResultT> addNewRequest(trajectoryId: String, step: MutableToolCallStep, request: UserRequest<ResultT>): CompletableDeferred<ResultT>

  /** Shows [request] for [step] while [block] runs (answers go elsewhere). */
  suspend fun <ResultT, RequestResultT> executeWithUserRequestState(
    trajectoryId: String,
    step: MutableToolCallStep,
    request: UserRequest<RequestResultT>,
    block: suspend () -> ResultT,
  ): ResultT

  fun clear()
}
