package com.google.tools.aiplugin.editor.prediction

/** What happened to prediction [id] (the id of the edit it was made for). */
sealed class PredictionEvent {
  abstract val id: Int

  data class Initiated(override val id: Int) : PredictionEvent()

  data class Forced(override val id: Int) : PredictionEvent()

  data class LlmRequest(override val id: Int, val prompt: String) : PredictionEvent()

  data class LlmResponse(override val id: Int, val text: String) : PredictionEvent()

  data class Success(override val id: Int, val prediction: Prediction, val metadata: PredictionSessionMetadata) : PredictionEvent()

  /** A prediction made while newer edits were waiting, so it is out of date. */
  data class Outdated(override val id: Int, val prediction: Prediction, val metadata: PredictionSessionMetadata) : PredictionEvent()

  data class Fail(override val id: Int, val type: FailType, val message: String, val metadata: PredictionSessionMetadata? = null) :
    PredictionEvent()

  data class Flushed(override val id: Int) : PredictionEvent()
}

/** Why a prediction failed. */
enum class FailType {
  NO_MODEL,
  NO_HISTORY,
  PARSE,
  MODEL,
  REPAIR,
  APPLY,
  EMPTY,
}

/** Why predictions are paused. */
enum class PauseReason {
  MANUAL,
  SUGGESTION_SHOWN,
}
