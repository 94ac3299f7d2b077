/*
 * Declares four review tools the model can call and registers them as the REVIEW_CHANGES tool set.
 * Each tool's handler finds the data receiver of the review generation running in the calling
 * conversation and passes its arguments on. The receiver's reply string becomes the tool response
 * and counts as an error when it starts with "Error". If that conversation has no generation, the
 * call gets an error response.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGenerationService
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.intellij.openapi.project.Project
import kotlinx.serialization.Serializable

/** The review tools (tool set REVIEW_CHANGES): they hand their data to the review generation of their conversation. */
class ReviewToolsProvider : ToolsProvider {
  /**
   * Returns the same single set for every project; the project is not used to filter the tools.
   */
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      object : ToolSet {
        override val id = ToolSetId.REVIEW_CHANGES

        // New tool instances are made on each call, and the tools hold no state of their own.
        override fun getTools(project: Project?): List<Tool<*>> = listOf(ReviewTextTool(), ReviewDiffTool(), ReviewSuggestionTool(), StructuredThemeTool())
      }
    )
}

/** Runs [receive] on the receiver of the review generation of the tool's conversation. */
private fun reviewHandler(context: ToolContext, receive: (StructuredReviewToolReceiver, StructuredGenerationService) -> String) =
  object : ToolHandler {
    // The result is written to step.response rather than returned, and a missing receiver produces
    // an error response rather than an exception.
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      val service = StructuredGenerationService.getInstance()
      // Only an InvocationContext carries a conversation id. Any other context gives a null
      // receiver and so the error below.
      val receiver = (context as? InvocationContext)?.let { service.getDataReceiver(it.conversationId) }
      // For example, a reply of "Error: no theme" becomes an ERROR_OCCURRED response while "Theme
      // added." is a success. The prefix check is case-sensitive, so "error: x" counts as a
      // success.
      step.response =
        if (receiver == null) Response.error("No review is being generated in this conversation", ToolExecutionStatus.ERROR_OCCURRED)
        else receive(receiver, service).let { if (it.startsWith("Error")) Response.error(it, ToolExecutionStatus.ERROR_OCCURRED) else Response.success(it) }
    }
  }

/**
 * The text goes to whichever part the receiver is currently writing; this tool does not choose
 * that part.
 */
@ToolDescription(summary = "Adds a text passage to the part of the review being written.", description = "Adds a text passage (Markdown) to the review: the summary or the current theme's explanation.")
class ReviewTextTool : Tool<ReviewTextTool.Args> {
  @Serializable data class Args(@ToolArgument("The text, in Markdown.") val text: String)

  /**
   * Must match the name used in GenerationPrompt, because that name is how the model calls the
   * tool.
   */
  override val name = "generate_review_text"

  override fun createHandler(context: ToolContext, args: Args) = reviewHandler(context) { r, _ -> r.receiveText(args.text) }
}

@ToolDescription(summary = "Adds a diff chunk to the current theme.", description = "Adds chunk `chunkIndex` of the diff of `filePath` (as listed in the change) to the current theme.")
class ReviewDiffTool : Tool<ReviewDiffTool.Args> {
  @Serializable data class Args(@ToolArgument("The changed file's path, as listed.") val filePath: String, @ToolArgument("The chunk's index in that file.") val chunkIndex: Int)

  override val name = "generate_review_diff"

  override fun createHandler(context: ToolContext, args: Args) =
    reviewHandler(context) { r, service ->
      val coverage = service.getGeneration((context as InvocationContext).conversationId)!!.diffCoverage
      r.receiveDiff(coverage, args.filePath, args.chunkIndex)
    }
}

@ToolDescription(summary = "Adds a fix suggestion to the current theme.", description = "Adds a problem found in the change and the instructions an agent follows to fix it.")
class ReviewSuggestionTool : Tool<ReviewSuggestionTool.Args> {
  @Serializable data class Args(@ToolArgument("The problem, for the author.") val description: String, @ToolArgument("The instructions to fix it.") val fixPrompt: String)

  override val name = "generate_review_suggestion"

  override fun createHandler(context: ToolContext, args: Args) = reviewHandler(context) { r, _ -> r.receiveSuggestion(args.description, args.fixPrompt) }
}

@ToolDescription(summary = "Adds a theme to the review.", description = "Adds a theme of the change: a title of fewer than 6 words and its importance (HIGH, MEDIUM or LOW).")
class StructuredThemeTool : Tool<StructuredThemeTool.Args> {
  /**
   * Importance defaults to MEDIUM when the model leaves it out. The model is told titles must be
   * fewer than 6 words, but nothing here checks that.
   */
  @Serializable data class Args(@ToolArgument("The theme's title.") val title: String, @ToolArgument("HIGH, MEDIUM or LOW.") val importance: ChangeReviewData.Importance = ChangeReviewData.Importance.MEDIUM)

  override val name = "structured_theme"

  override fun createHandler(context: ToolContext, args: Args) = reviewHandler(context) { r, _ -> r.receiveTheme(args.title, args.importance) }
}
