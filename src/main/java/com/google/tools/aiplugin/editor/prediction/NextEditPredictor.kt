/*
 * Turns document changes into next-edit predictions, using one coroutine that handles every
 * command in order. Tracker changes and the public methods `predict`, `updateConfig`, `pause`,
 * `resume` and `flush` all go into the `commands` channel. A loop reads the channel and updates
 * the edit history, config or pause set. It runs a prediction when asked to, or when no command
 * arrives within the auto-predict delay after an edit. Each prediction asks the model for a diff
 * against the most recently edited document, repairs it, checks it and reports each stage and
 * outcome as an event on `events`.
 */
package com.google.tools.aiplugin.editor.prediction

import java.nio.file.Path
import java.nio.file.Paths
import java.text.ParseException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * `start` must be called once before any queued command is acted on, since only its loop reads
 * `commands`.
 */
class NextEditPredictor(
  /**
   * The active change tracker.
   */
  val tracker: ChangeTracker,
  /**
   * Coroutine scope for the entire predictor's lifetime.
   */
  val cs: CoroutineScope,
  /**
   * Dispatcher for EDT operations, used for clearing obsolete changes in the change tracker.
   */
  val edtDispatcher: CoroutineContext,
  /**
   * Provides the underlying prediction model.
   */
  val provider: PredictionModelProvider,
  /**
   * The source of time for tracking prediction duration.
   */
  private val timeSource: TimeSource = TimeSource.Monotonic,
  /**
   * Function to determine if a file should be excluded from next edit prediction.
   */
  val isFileExcluded: (Path) -> Boolean,
) {

  /**
   * Unlimited capacity means `trySend` in the public methods does not fail for lack of space, so
   * callers never suspend.
   */
  val commands = Channel<PredictionCommand>(capacity = Channel.UNLIMITED)
  /**
   * With no replay and no extra buffer, `emit` suspends until every current subscriber takes the
   * event, and an event emitted with no subscribers is lost.
   */
  val events = MutableSharedFlow<PredictionEvent>(replay = 0, extraBufferCapacity = 0)
  /**
   * Only `Success` events get through; `Outdated` and failure events do not appear here.
   */
  val predictions: Flow<Prediction> =
    events.asSharedFlow().map { (it as? PredictionEvent.Success)?.prediction }.filterNotNull()

  /**
   * Prediction counts as paused while this set is non-empty, so separate callers can pause with
   * different reasons without undoing each other.
   */
  private val _activePauseReasons = MutableStateFlow<Set<PauseReason>>(emptySet())
  val activePauseReasons: StateFlow<Set<PauseReason>> = _activePauseReasons.asStateFlow()

  var config = Config(0L, true, 10L, 4L)
  /**
   * The history starts with the limits of the initial config; an `UpdateConfig` command changes
   * them later through `setLimits`.
   */
  val history = EditHistory(config.maxNumberOfDocuments, config.maxChangesPerDocument)

  /**
   * Starts the predictor's main loop.
   */
  fun start() {
    val changes = tracker.start()
    // Forwards tracker changes into the same channel, so edits are ordered with the other
    // commands.
    cs.launch {
      for (change in changes) {
        commands.send(PredictionCommand.UpdateHistory(change))
      }
    }
    cs.launch {
      var historyUpdated = false
      while (isActive) {
        // The loop waits with a timeout only when unpaused, the delay is positive and an edit came
        // in since the last auto-prediction. For example, with a delay of 500, one edit followed
        // by 500 of silence makes the wait return null.
        val cmd =
          if (
            !activePauseReasons.value.isEmpty() || config.autoPredictDelay <= 0L || !historyUpdated
          ) {
            // Ignore delays when paused or if not enabled
            commands.receive()
          } else {
            withTimeoutOrNull(config.autoPredictDelay) { commands.receive() }
          }
        when (cmd) {
          is PredictionCommand.UpdateHistory -> {
            // Arms the timeout, so the next quiet period after this edit starts an
            // auto-prediction.
            historyUpdated = true
            when (val ch = cmd.change) {
              is DocumentChange.Delta -> recordDiff(ch.id, ch.diff)
              is DocumentChange.Create -> {
                // Creations of excluded files never enter the history, but deltas to them are
                // still recorded.
                if (!isFileExcluded(Paths.get(ch.header.path))) {
                  val diff = Diff.Companion.createFile(ch.header, ch.content)
                  recordDiff(ch.id, diff)
                }
              }
              is DocumentChange.Remove -> history.remove(ch.path)
              DocumentChange.Clear -> {
                // Clearing the tracker leaves the edit history untouched.
              }
            }
          }
          // Explicit requests are handled even when paused, because pausing only turns off the
          // timeout branch.
          PredictionCommand.Predict -> doPredict(forced = true)
          // Null comes only from the timeout, so it means the delay passed with no command.
          null -> {
            // Cleared before predicting, so one idle period gives at most one auto-prediction
            // until the next edit.
            historyUpdated = false
            doPredict()
          }
          is PredictionCommand.UpdateConfig -> {
            config = cmd.config
            history.setLimits(config.maxNumberOfDocuments, config.maxChangesPerDocument)
          }
          is PredictionCommand.SetPaused -> _activePauseReasons.update {
            if (cmd.paused) it + cmd.reason else it - cmd.reason
          }
          // Uses -1 as the id, since a flush is not tied to any prediction.
          PredictionCommand.Flush -> events.emit(PredictionEvent.Flushed(-1))
        }
      }
    }
  }

  /**
   * Returns null after emitting a `Fail` event at any failed stage; otherwise it emits `Success`
   * or `Outdated` and returns the prediction.
   */
  internal suspend fun doPredict(forced: Boolean = false): Prediction? {
    // Every event from this run carries the history's last edit id.
    val predictionId = history.lastEditId
    val start = timeSource.markNow()
    val startWallTimeMs = System.currentTimeMillis()

    val model = provider.provide()
    if (model == null) {
      logger.info("No NEP model available.")
      events.emit(PredictionEvent.Fail(predictionId, FailType.NO_MODEL, "No NEP model available"))
      return null
    }

    if (history.events().isEmpty()) {
      logger.info("No history to predict.")
      events.emit(PredictionEvent.Fail(predictionId, FailType.NO_HISTORY, "No history to predict"))
      return null
    }

    // The prediction targets the document of the latest history event and is checked against its
    // `after` content.
    val candidate = history.events().last()
    val path = Paths.get(candidate.path)

    var metadata = PredictionSessionMetadata(
      path = path,
      modelId = model.id,
      startWallTimeMs = startWallTimeMs,
      forced = forced,
      startTimeMark = start,
    )

    events.emit(if (forced) PredictionEvent.Forced(predictionId) else PredictionEvent.Initiated(predictionId))

    val predictor = PredictionModelHandler(TrackingModel(predictionId, model))

    val interaction = try {
      predictor.predict(history)
    } catch (err: ParseException) {
      metadata = metadata.copy(elapsed = start.elapsedNow())
      events.emit(PredictionEvent.Fail(predictionId, FailType.PARSE, err.message.orEmpty(), metadata))
      logger.info("[NEP]: Model error while parsing response", err)
      return null
    } catch (err: CancellationException) {
      throw err
    } catch (err: Throwable) {
      metadata = metadata.copy(elapsed = start.elapsedNow())
      events.emit(PredictionEvent.Fail(predictionId, FailType.MODEL, err.message.orEmpty(), metadata))
      logger.warn("[NEP]: Model error while predicting", err)
      return null
    }
    metadata = metadata.copy(prompt = interaction.prompt, response = interaction.response, elapsed = start.elapsedNow())

    val fixed = try {
      interaction.diff().repair(candidate.path, candidate.after)
    } catch (err: PredictionDiffException) {
      events.emit(PredictionEvent.Fail(predictionId, FailType.REPAIR, err.message.orEmpty(), metadata))
      logger.warn("[NEP]: Failed to repair prediction", err)
      return null
    } catch (err: Throwable) {
      events.emit(PredictionEvent.Fail(predictionId, FailType.REPAIR, err.message.orEmpty(), metadata))
      logger.warn("[NEP]: Failed to repair prediction", err)
      return null
    }

    try {
      // Runs only as a check that the repaired diff fits the current content; its result is not
      // used.
      fixed.apply(candidate.after)
    } catch (err: PredictionDiffException) {
      events.emit(PredictionEvent.Fail(predictionId, FailType.APPLY, "${err.message.orEmpty()}\n$fixed", metadata))
      logger.warn("[NEP]: Failed to apply prediction $fixed $candidate $interaction", err)
      return null
    } catch (err: IllegalStateException) {
      events.emit(PredictionEvent.Fail(predictionId, FailType.APPLY, "${err.message.orEmpty()}\n$fixed", metadata))
      logger.warn("[NEP]: Failed to apply prediction $fixed $candidate $interaction", err)
      return null
    }

    val es = Differ.diffToEditScript(fixed)
    // A diff that yields no edits is reported as `EMPTY` rather than shown.
    if (es.isEmpty()) {
      events.emit(PredictionEvent.Fail(predictionId, FailType.EMPTY, "Empty prediction:\n$fixed", metadata))
      logger.info("[NEP]: Empty prediction produced")
      return null
    }

    val s = interaction.reason()
    val ret = Prediction(s, path, candidate.stamp, fixed, es, interaction.durationMs)
    // Commands queued while the model was running mean newer edits or requests exist. With
    // `ignoreOutdated`, the result goes out as `Outdated` and does not reach `predictions`, but it
    // is still returned.
    if (config.ignoreOutdated && !commands.isEmpty) {
      // Newer commands are pending, so this prediction is reported as outdated
      events.emit(PredictionEvent.Outdated(predictionId, ret, metadata))
      logger.debug("Outdated NEP prediction.")
    } else {
      events.emit(PredictionEvent.Success(predictionId, ret, metadata))
    }
    return ret
  }

  private suspend fun recordDiff(id: Int, diff: Diff) {
    // `addDiff` returns ids the history no longer keeps; the tracker clears them on the EDT
    // dispatcher.
    val obsolete = history.addDiff(id, diff)
    if (obsolete.isNotEmpty()) {
      withContext(edtDispatcher) {
        tracker.clear(obsolete)
      }
    }
  }

  fun predict() {
    commands.trySend(PredictionCommand.Predict)
  }

  fun updateConfig(config: Config) {
    commands.trySend(PredictionCommand.UpdateConfig(config))
  }

  fun pause(reason: PauseReason = PauseReason.MANUAL) {
    commands.trySend(PredictionCommand.SetPaused(paused = true, reason = reason))
  }

  fun resume(reason: PauseReason = PauseReason.MANUAL) {
    commands.trySend(PredictionCommand.SetPaused(paused = false, reason = reason))
  }

  fun flush() {
    commands.trySend(PredictionCommand.Flush)
  }
  /**
   * Wraps the model so every prompt and response is emitted as an event under this prediction's id
   * before the result goes back to the handler.
   */
  inner class TrackingModel(val predictionId: Int, val model: PredictionModel) : PredictionModel {
    override val id: String
      get() = model.id

    override suspend fun generate(prompt: String): PredictionModel.Response {
      events.emit(PredictionEvent.LlmRequest(predictionId, prompt))
      val response = model.generate(prompt)
      events.emit(PredictionEvent.LlmResponse(predictionId, response.text))
      return response
    }
  }
}
