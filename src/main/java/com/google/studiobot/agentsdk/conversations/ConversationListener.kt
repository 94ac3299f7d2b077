/*
 * Lets a class subscribe to conversation events by overriding only the callbacks it needs, all of
 * which default to doing nothing. dispatch is the single entry point: BaseConversationImpl calls
 * it for each listener. It passes the event first to onEvent, then to the typed method if that
 * kind has one.
 */
package com.google.studiobot.agentsdk.conversations

/** Told of a conversation's events; [onEvent] gets all of them, the others their kind. */
interface ConversationListener {
  /**
   * The only callback that sees every kind, including those with no method below, such as the
   * slash command and loading events.
   */
  fun onEvent(event: ConversationEvent) {}

  fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {}

  fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {}

  fun onStepAdded(event: ConversationEvent.StepAdded) {}

  fun onToolCallStarted(event: ConversationEvent.ToolCallStarted) {}

  fun onToolCallStatusChanged(event: ConversationEvent.ToolCallStatusChanged) {}

  fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {}

  fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {}

  fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {}

  fun onModelRequestFailed(event: ConversationEvent.ModelRequestFailed) {}

  fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {}
}

/** Hands [event] to [onEvent] and to the method of its kind. */
fun ConversationListener.dispatch(event: ConversationEvent) {
  // onEvent runs first, so a generic handler always sees an event before the typed one.
  onEvent(event)
  // Kinds with no typed method, such as TrajectoryCleared or ToolCallRemapped, fall to the empty
  // else branch and reach only onEvent.
  when (event) {
    is ConversationEvent.UserQueryStarted -> onUserQueryStarted(event)
    is ConversationEvent.UserQueryFinished -> onUserQueryFinished(event)
    is ConversationEvent.StepAdded -> onStepAdded(event)
    is ConversationEvent.ToolCallStarted -> onToolCallStarted(event)
    is ConversationEvent.ToolCallStatusChanged -> onToolCallStatusChanged(event)
    is ConversationEvent.ToolCallFinished -> onToolCallFinished(event)
    is ConversationEvent.ModelRequestStarted -> onModelRequestStarted(event)
    is ConversationEvent.ModelResponseReceived -> onModelResponseReceived(event)
    is ConversationEvent.ModelRequestFailed -> onModelRequestFailed(event)
    is ConversationEvent.ModelInteractionFinished -> onModelInteractionFinished(event)
    else -> {}
  }
}
