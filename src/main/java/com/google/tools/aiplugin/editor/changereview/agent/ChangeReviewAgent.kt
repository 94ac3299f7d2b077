/*
 * Starts generating a review's report by handing the review's file changes, the target files'
 * contents, the model and the review file to the structured generation service. A new
 * CodeReviewBuilder over the state is passed along with them to receive the report's parts.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.datamodel.models.ModelApi
import com.google.tools.aiplugin.editor.changereview.agent.tools.CodeReviewBuilder
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGenerationService
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Writes a review's report into its state, with [model], through the structured generation. */
class ChangeReviewAgent(private val project: Project) {
  suspend fun runAgent(state: ChangeReviewState, targetFileContents: Map<Path, String>, model: ModelApi, reviewFile: Path) {
    StructuredGenerationService.getInstance().generate(project, state.fileChanges, targetFileContents, model, CodeReviewBuilder(state), reviewFile)
  }
}
