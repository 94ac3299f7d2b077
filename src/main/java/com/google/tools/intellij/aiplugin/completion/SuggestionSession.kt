package com.google.tools.intellij.aiplugin.completion

import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.ModelManagerV1
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.tools.aiplugin.editor.prediction.Config
import com.google.tools.aiplugin.editor.prediction.NextEditPredictor
import com.google.tools.aiplugin.editor.prediction.PauseReason
import com.google.tools.aiplugin.editor.prediction.Prediction
import com.google.tools.aiplugin.editor.prediction.PredictionModelProvider
import com.google.tools.aiplugin.editor.predictionservices.configuration.NextEditPredictionSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import javax.swing.JTextArea
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Next-edit suggestions in one editor: a [NextEditPredictor] watches the user's edits (through
 * [recentUserActionsListener]) and asks the next-edit model, as the next-edit settings say; its prediction for this file is shown
 * (the proposed lines, under the edited line) until accepted, dismissed or outdated by another edit.
 */
class SuggestionSession(
  private val editor: Editor,
  private val recentUserActionsListener: RecentUserActionsListener,
  parentScope: CoroutineScope,
  dispatcher: CoroutineDispatcher,
) : Disposable {
  private val scope = CoroutineScope(SupervisorJob(parentScope.coroutineContext.job) + dispatcher)

  /** The prediction shown now. */
  @Volatile var suggestion: Prediction? = null
    private set

  private var shown: Inlay<*>? = null
  private val undone = ArrayDeque<Pair<String, String>>()
  private val applied = ArrayDeque<Pair<String, String>>()

  private val predictor =
    NextEditPredictor(
      tracker = recentUserActionsListener,
      cs = scope,
      edtDispatcher = Dispatchers.EDT,
      provider = PredictionModelProvider { ModelManagerV1.getInstance().getModel(Feature.NextEditPrediction).value?.let(::ModelPredictionModel) },
      isFileExcluded = { path -> editor.project?.let { AiExcludeService.getInstance(it).isFileExcluded(path) } ?: true },
    )

  init {
    predictor.updateConfig(NextEditPredictionSettings.instance.toConfig())
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(NextEditPredictionSettings.TOPIC, NextEditPredictionSettings.Listener { predictor.updateConfig(it.toConfig()) })
    predictor.predictions
      .onEach { prediction -> withContext(Dispatchers.EDT) { show(prediction) } }
      .launchIn(scope)
    predictor.start()
  }

  private fun NextEditPredictionSettings.toConfig() =
    Config(autoPredictDelayMs, ignoreOutdated, maxNumberOfDocuments, maxChangesPerDocument)

  private val file: Path? get() = editor.virtualFile?.path?.let { Path.of(it) }

  private fun show(prediction: Prediction) {
    if (prediction.path != file) return
    hide()
    suggestion = prediction
    val edit = prediction.editScript.first()
    val line = (edit.line - 1).coerceIn(0, (editor.document.lineCount - 1).coerceAtLeast(0))
    val offset = if (editor.document.lineCount == 0) 0 else editor.document.getLineEndOffset(line)
    val text = "${prediction.reason}\n" + prediction.editScript.flatMap { it.inserted }.joinToString("\n")
    shown = editor.addComponentInlay(offset, InlayProperties(), JTextArea(text).apply { isEditable = false }, ComponentInlayAlignment.FIT_CONTENT_WIDTH)
  }

  private fun hide() {
    shown?.let(Disposer::dispose)
    shown = null
    suggestion = null
  }

  /** Whether a suggestion is shown and still fits the document. */
  fun hasValidSuggestions(): Boolean {
    val prediction = suggestion ?: return false
    return runCatching { prediction.diff.apply(editor.document.text) }.isSuccess
  }

  /** Makes the suggested edit (one undoable step of its own). */
  fun acceptSuggestion() {
    val prediction = suggestion ?: return
    val before = editor.document.text
    val after = runCatching { prediction.diff.apply(before) }.getOrNull() ?: return hide()
    hide()
    replaceText(after)
    applied.addLast(before to after)
    undone.clear()
  }

  fun dismissSuggestions() = hide()

  /** Whether the last accepted suggestion can be taken back: the document still holds its result. */
  fun canUndo(): Boolean = applied.lastOrNull()?.second == editor.document.text

  /** Whether the last undone suggestion can be made again: the document still holds the text before it. */
  fun canRedo(): Boolean = undone.lastOrNull()?.first == editor.document.text

  /** Takes back the last accepted suggestion. */
  fun undoSuggestion() {
    val (before, after) = applied.removeLastOrNull() ?: return
    if (editor.document.text != after) return
    replaceText(before)
    undone.addLast(before to after)
  }

  fun redoSuggestion() {
    val (before, after) = undone.removeLastOrNull() ?: return
    if (editor.document.text != before) return
    replaceText(after)
    applied.addLast(before to after)
  }

  private fun replaceText(text: String) {
    recentUserActionsListener.isApplyingSuggestion = true
    try {
      WriteCommandAction.runWriteCommandAction(editor.project) { editor.document.setText(text) }
    } finally {
      recentUserActionsListener.isApplyingSuggestion = false
    }
  }

  /** Pauses predictions (while the user does something else), and resumes them. */
  fun setPaused(paused: Boolean) = if (paused) predictor.pause(PauseReason.MANUAL) else predictor.resume(PauseReason.MANUAL)

  override fun dispose() {
    hide()
    scope.cancel()
  }
}
