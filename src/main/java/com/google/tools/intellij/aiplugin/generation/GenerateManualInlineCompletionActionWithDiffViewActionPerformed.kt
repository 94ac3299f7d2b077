/*
 * Runs a custom transform request as a cancellable background task and shows its result in a diff
 * view. The optional gutter icon is marked as running on the UI thread before the request starts
 * and is always reset afterwards. A failure shows a balloon at the editor with a message chosen by
 * exception type, and cancellation propagates without a message. A diff session opens only after a
 * successful result.
 */
package com.google.tools.intellij.aiplugin.generation

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.google.tools.intellij.aiplugin.CitationBlockingException
import com.google.tools.intellij.aiplugin.EmptySuggestionException
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * These are resource keys looked up in SmlIjBundle; each one matches a branch of the exception
 * mapping in run.
 */
private const val ERROR_MESSAGE_CODE_GENERATION_FAILED =
  "ai.companion.code.generation.error.other.text"

private const val ERROR_MESSAGE_CODE_GENERATION_EMPTY_SUGGESTION =
  "ai.companion.code.generation.error.empty.suggestion.text"

private const val ERROR_MESSAGE_CODE_GENERATION_CITATION_BLOCKING_TEXT =
  "ai.companion.code.generation.error.citation.block.text"

internal class GenerateManualInlineCompletionActionWithDiffViewActionPerformed(
  private val project: Project,
  private val gutterIconRenderer: InlineCompletionGutterActionIconRenderer?,
  private val req: TransformRequest.CustomTransform,
  private val editor: EditorImpl,
) {
  suspend fun run() {
    var generateResponse: TransformResult? = null
    try {
      // Marks the icon as running before the slow request starts, so the reset in finally always
      // has a matching start.
      withContext(Dispatchers.EDT) { gutterIconRenderer?.setGenerateJobRunning(true) }
      generateResponse =
        withBackgroundProgress(
          project,
          SmlBundle.message("sml.studiobot.ask.transform.progress.message"),
          true,
        ) {
          transformForDiff(req, project)
        }
    } catch (e: CancellationException) {
      // Rethrowing lets a user cancel from the progress indicator without seeing an error balloon;
      // finally still resets the icon.
      throw e
    } catch (t: Throwable) {
      // Handle different types of exceptions and position a balloon window at the
      // editor position to show information to users
      val message =
        when (t) {
          is EmptySuggestionException -> SmlIjBundle.message(ERROR_MESSAGE_CODE_GENERATION_EMPTY_SUGGESTION)
          is CitationBlockingException -> SmlIjBundle.message(ERROR_MESSAGE_CODE_GENERATION_CITATION_BLOCKING_TEXT)
          else -> SmlIjBundle.message(ERROR_MESSAGE_CODE_GENERATION_FAILED)
        }
      withContext(Dispatchers.EDT) {
        createAndShowBalloonWithLinksAtEditorPosition(editor, message, null)
      }
      // Clearing the result makes sure no diff opens after a failure.
      generateResponse = null
    } finally {
      // NonCancellable is needed because withContext in a cancelled coroutine would throw at once,
      // and the icon would stay in the running state.
      withContext(NonCancellable + Dispatchers.EDT) { gutterIconRenderer?.setGenerateJobRunning(false) }
    }
    generateResponse?.let {
      // Show the diff tool window with the generated response
      withContext(Dispatchers.EDT) { BotDiffLauncher.INSTANCE.showTransformSession(project, it) }
    }
  }
}
