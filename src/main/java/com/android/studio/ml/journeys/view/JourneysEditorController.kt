/*
 * Turns each view event of the journey editor into two steps. First the view model is changed at
 * once on the editor's scope. Then the same edit, addressed by row index, is queued as a write of
 * the journey file through XmlTagUpdater. Writes run on the IO dispatcher, but each one waits for
 * the one before it, so the file gets edits in the order the user made them. Agent runs go through
 * JourneyAgentExecutor, with the model's run state marked before and after.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.foundation.text.input.TextFieldState
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.XmlTagUpdater
import com.android.studio.ml.journeys.run.JourneyAgentExecutor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The journey editor's listener: each edit changes the view model at once and is written to the
 * journey file by [XmlTagUpdater] (in order, off the UI thread); runs go to the device or the agent.
 */
internal class JourneysEditorController(
  private val project: Project,
  private val file: VirtualFile,
  private val model: JourneysEditorViewModel,
  private val updater: XmlTagUpdater = XmlTagUpdater(project, file),
) : JourneysEditorViewListener {
  /**
   * The view model's scope; the agent run and every file write are launched in it.
   */
  private val scope: CoroutineScope = model.getViewModelEdtScope()

  /** The file writes started so far (the last one finishes after the others). */
  var lastWrite: Job? = null
    private set

  /**
   * Chains the writes: the new job joins the job started before it and only then calls the
   * updater. An edit never reaches the file ahead of an earlier one; for example, moving row 2 to
   * 0 and then updating row 0 needs the update to see the moved row.
   */
  private fun write(block: suspend XmlTagUpdater.() -> Unit) {
    val previous = lastWrite
    lastWrite = scope.launch(Dispatchers.IO) {
      previous?.join()
      updater.block()
    }
  }

  override fun runOnDevice() {
    // An instrumented run needs the project system's journeys run token; without one the run
    // button stays disabled (see JourneysEditorViewModel.isRunButtonEnabled).
    LOG.warn("No journeys test runner for ${file.name}")
  }

  override fun runOnDeviceWithAgent() {
    scope.launch {
      model.onAgentRunStarted()
      val actions = model.actionValueList.map { it.textSnapshot }.filter { it.isNotBlank() }
      // A child job of the scope's job. Coroutines the executor launches in the scope built from
      // it become its children, so completing and then joining it waits for them before the run is
      // marked finished.
      val submission = Job(scope.coroutineContext[Job])
      JourneyAgentExecutor.getInstance().execute(project, CoroutineScope(scope.coroutineContext + submission), actions, file, launchApp = false)
      submission.complete()
      submission.join()
      model.onAgentRunFinished()
    }
  }

  override fun moveAction(actionPrompt: TextFieldState, newIndex: Int) {
    val index = model.findPromptIndex(actionPrompt)
    if (index < 0 || newIndex !in model.actionValueList.indices) return
    model.moveAction(index, newIndex)
    write { moveAction(index, newIndex) }
  }

  override fun onPromptFocusChanged(index: Int, hasFocus: Boolean) = model.onPromptFocusChanged(index, hasFocus)

  override fun onPromptSelected(index: Int) = model.onPromptSelected(index)

  override fun actionValueUpdatedWriteToModel(actionPrompt: TextFieldState) {
    val index = model.findPromptIndex(actionPrompt)
    if (index < 0) return
    // The text is read now, so the queued write uses the text of this edit and not whatever the
    // field holds when the IO job runs.
    val text = actionPrompt.text.toString()
    model.updateAction(index, text)
    write { updateActionTagValue(index, text) }
  }

  override fun mergeActionWithPrevious(actionPrompt: TextFieldState) {
    val index = model.findPromptIndex(actionPrompt)
    // Row 0 has no previous row to merge into.
    if (index <= 0) return
    val text = actionPrompt.text.toString()
    model.mergeActionDataWithPrevious(index, text)
    write { mergeActionWithPrevious(index, text) }
  }

  override fun mergeActionWithNext(actionPrompt: TextFieldState) {
    val index = model.findPromptIndex(actionPrompt)
    // The last row has no next row: with 3 rows, index 2 gives 3 >= 3 and returns.
    if (index < 0 || index + 1 >= model.actionValueList.size) return
    val text = actionPrompt.text.toString()
    model.mergeActionWithNext(index, text)
    write { mergeActionWithNext(index, text) }
  }

  override fun addNewActionAt(index: Int) {
    model.insertEmptyAction(index)
    write { addNewActionToFileAt(index) }
  }

  override fun splitAction(actionPrompt: TextFieldState, textBefore: String, textAfter: String) {
    val index = model.findPromptIndex(actionPrompt)
    if (index < 0) return
    model.splitAction(index, textBefore, textAfter)
    write { splitAction(index, textBefore, textAfter) }
  }

  override fun removeAction(actionPrompt: TextFieldState) {
    val index = model.findPromptIndex(actionPrompt)
    if (index < 0) return
    model.removeAction(index)
    write { removeAction(index) }
  }

  private companion object {
    val LOG = Logger.getInstance(JourneysEditorController::class.java)
  }
}
