package com.google.studiobot.ui.querybox.attachments

/** The comments a user made on one markdown artifact (a plan). */
data class MarkdownArtifactComments(val comments: List<MarkdownArtifactComment>) {
  fun isEmpty(): Boolean = comments.isEmpty()

  /** The comments as a message to the agent about the plan at [planPath]. */
  fun toPromptString(planPath: String): String =
    buildString {
      append("The user has commented on the implementation plan at $planPath. ")
      append("Update the plan to address each comment:\n")
      comments.forEachIndexed { index, comment ->
        append("\n${index + 1}. On the text \"${comment.markdownText}\" ")
        append("(characters ${comment.markdownTextRange.first}-${comment.markdownTextRange.last}): ")
        append(comment.comment)
      }
      append('\n')
    }
}
