package com.google.studiobot.ui.querybox.attachments

/** A user's comment on a piece of a markdown artifact (a plan): the commented text and where it is. */
data class MarkdownArtifactComment(
  val comment: String,
  val markdownText: String,
  val markdownTextRange: IntRange,
)
