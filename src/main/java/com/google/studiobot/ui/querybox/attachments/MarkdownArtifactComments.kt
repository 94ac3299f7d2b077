package com.google.studiobot.ui.querybox.attachments

/** The comments a user made on one markdown artifact (a plan). */
data class MarkdownArtifactComments(val comments: List<MarkdownArtifactComment>) {
  fun isEmpty(): Boolean = comments.isEmpty()
}
