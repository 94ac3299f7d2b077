package com.google.studiobot.agentsdk.trajectory

import com.intellij.openapi.project.Project

/** One entry of an exported conversation: who speaks ([role]) and what. */
data class TrajectoryEntry(val role: String, val text: String)

/**
 * The entries of the last [lastCount] turns of [trajectory] (a turn starts at a user query): the
 * queries, answers, tool calls with their results and log lines; [internalMode] adds the prompts,
 * context and the model's thoughts.
 */
fun getTrajectoryEntries(trajectory: Trajectory, lastCount: Int, internalMode: Boolean = false): List<TrajectoryEntry> {
  val steps = trajectory.steps
  val queryIndexes = steps.indices.filter { steps[it] is UserQueryStep }
  val start = if (lastCount <= 0) steps.size else queryIndexes.takeLast(lastCount).firstOrNull() ?: 0
  return steps.drop(start).flatMap { step ->
    when (step) {
      is UserQueryStep -> listOf(TrajectoryEntry("User", step.text))
      is ModelResponseStep ->
        listOfNotNull(
          step.thought?.takeIf { internalMode && it.isNotBlank() }?.let { TrajectoryEntry("Thought", it) },
          step.text?.takeIf { it.isNotBlank() }?.let { TrajectoryEntry("Agent", it) },
        )
      is ToolCallStep -> {
        val args = step.args.entries.joinToString(", ") { (k, v) -> "$k=$v" }
        val result = if (internalMode) step.response.message else step.response.message.lineSequence().firstOrNull().orEmpty()
        listOf(TrajectoryEntry("Tool", "${step.toolName}($args)" + if (result.isNotEmpty()) "\n$result" else ""))
      }
      is UserLogStep -> listOf(TrajectoryEntry(step.severity.name.lowercase().replaceFirstChar { it.uppercase() }, step.text))
      is CompressionStep -> listOf(TrajectoryEntry("Summary", step.text))
      is TextBaseStep -> if (internalMode) listOf(TrajectoryEntry(step.type.name.lowercase(), step.text)) else emptyList()
      else -> emptyList()
    }
  }
}

/** The last [lastCount] turns of [trajectory] as Markdown (or plain) text, for export and the clipboard. */
fun getTrajectoryAsText(trajectory: Trajectory, isMarkdown: Boolean, lastCount: Int, project: Project, internalMode: Boolean = false): String =
  getTrajectoryEntries(trajectory, lastCount, internalMode).joinToString("\n\n") { entry ->
    when {
      !isMarkdown -> "${entry.role}: ${entry.text}"
      entry.role == "Tool" -> "**Tool:**\n```\n${entry.text}\n```"
      else -> "**${entry.role}:** ${entry.text}"
    }
  } + "\n"
