package com.android.studio.ml

/** Telemetry of agent conversations: what happened, in which conversation and trajectory. */
sealed class GeminiTelemetryEvent {
  /** Which conversation an event belongs to. */
  data class EventEnvelope(
    val conversationId: String? = null,
    val trajectoryId: String? = null,
    val isAgentMode: Boolean = false,
    val parentTrajectoryId: String? = null,
    val isImplicitQueryChunk: Boolean = false,
    val modelId: String? = null,
    val modelProviderId: String? = null,
  )

  /** Something the user did in the chat UI. */
  data class UiEvent(val eventEnvelope: EventEnvelope, val eventData: UiEventData) : GeminiTelemetryEvent()

  sealed interface UiEventData

  /** A file's pending agent changes were resolved in the changes drawer. */
  data class ChangesDrawerEvent(val changeResolved: ChatBotEvent.ChangesDrawerEvent.ChangeResolved) : UiEventData
}
