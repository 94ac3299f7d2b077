/*
 * Keeps the tool call steps that are waiting on the user in a state flow keyed by trajectory id
 * and step id. addNewRequest publishes a request and returns a deferred that the request's
 * callback completes, removing the entry and setting the step back to RUNNING.
 * executeWithUserRequestState shows the request only while its block runs. clear drops every entry
 * without completing any deferred.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Keeps track of the pending user requests of trajectory steps. */
class UserRequestHandlerImpl : UserRequestHandler {
  @VisibleForTesting
  internal val userRequestMap = MutableStateFlow<Map<UserRequestKey, UserRequest<*>>>(emptyMap())

  override val requests: StateFlow<Map<UserRequestKey, UserRequest<*>>> = userRequestMap

  override fun <ResultT> addNewRequest(
      trajectoryId: String,
      step: MutableToolCallStep,
      request: UserRequest<ResultT>,
  ): CompletableDeferred<ResultT> {
    val gate: CompletableDeferred<ResultT> = CompletableDeferred()
    val stepKey = UserRequestKey(trajectoryId = trajectoryId, stepId = step.id)

    // A second call of the callback removes nothing and leaves the deferred with its first result,
    // but sets the status again.
    request.sendUserRequestResult = { userRequestResult ->
      userRequestMap.update { current -> current - stepKey }
      gate.complete(userRequestResult)
      step.status = StepStatus.RUNNING
    }

    userRequestMap.update { current -> current + (stepKey to request) }
    return gate
  }

  override suspend fun <ResultT, RequestResultT> executeWithUserRequestState(
      trajectoryId: String,
      step: MutableToolCallStep,
      request: UserRequest<RequestResultT>,
      block: suspend () -> ResultT,
  ): ResultT {
    val stepKey = UserRequestKey(trajectoryId = trajectoryId, stepId = step.id)

    request.sendUserRequestResult = { _ ->
      // Results sent while the block runs are ignored
    }

    userRequestMap.update { current -> current + (stepKey to request) }

    val result: ResultT =
        try {
          block.invoke()
        } catch (e: Throwable) {
          // The entry is removed on any failure, cancellation included, before rethrowing; in that
          // case the step status is left as it was.
          userRequestMap.update { current -> current - stepKey }
          throw e
        }
    userRequestMap.update { current -> current - stepKey }
    step.status = StepStatus.RUNNING
    return result
  }

  override fun clear() {
    userRequestMap.value = emptyMap()
  }
}
