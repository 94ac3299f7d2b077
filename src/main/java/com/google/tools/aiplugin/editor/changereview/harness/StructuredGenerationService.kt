/*
 * Keeps the structured review generations that are running, so other code can find one by its id
 * while it works. generate creates a generation on the service's coroutine scope, registers it,
 * runs its report and removes it again. On failure the review builder's progress is set to
 * COMPLETE_WITH_ERROR.
 */
package com.google.tools.aiplugin.editor.changereview.harness

import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.agent.tools.StructuredReviewToolReceiver
import com.google.tools.aiplugin.editor.changereview.session.ReviewGenerationProgress
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope

/** Application-level service which keeps track of active [StructuredGeneration]s. */
@Service(Service.Level.APP)
class StructuredGenerationService(private val coroutineScope: CoroutineScope) {
  /**
   * A thread-safe list, so lookups can iterate while generations are added or removed.
   */
  private val generations = CopyOnWriteArrayList<StructuredGeneration>()

  suspend fun generate(
    project: Project,
    changes: List<FileChange>,
    targetFileContents: Map<Path, String>,
    model: ModelApi,
    codeReviewBuilder: CodeReviewBuilder,
    conversationLocation: Path,
  ) {
    val generation =
      StructuredGeneration(
        project,
        changes,
        targetFileContents,
        model,
        coroutineScope,
        codeReviewBuilder,
        conversationLocation,
      )
    generations.add(generation)
    try {
      generation.generateReviewReport()
    } catch (e: CancellationException) {
      codeReviewBuilder.setProgress(ReviewGenerationProgress.COMPLETE_WITH_ERROR())
      throw e
    } catch (t: Throwable) {
      // Any other failure is logged and swallowed, so generate returns normally.
      Logger.getInstance(StructuredGenerationService::class.java).error(t)
      codeReviewBuilder.setProgress(ReviewGenerationProgress.COMPLETE_WITH_ERROR())
    } finally {
      // Removed on every outcome, so a lookup by this id returns null once generate has ended.
      generations.remove(generation)
    }
  }

  internal fun getDataReceiver(id: String): StructuredReviewToolReceiver? {
    return getGeneration(id)?.dataReceiver
  }

  internal fun getGeneration(id: String): StructuredGeneration? {
    // Returns the first match when ids repeat, and null when no active generation has this id.
    return generations.firstOrNull { it.id == id }
  }

  companion object {
    const val SAVED_CONVERSATION_DIRECTORY_EXTENSION = ".conversations"

    fun getInstance(): StructuredGenerationService =
      ApplicationManager.getApplication().getService(StructuredGenerationService::class.java)
  }
}
