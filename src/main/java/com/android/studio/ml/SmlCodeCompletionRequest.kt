package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A request for an inline code completion at the caret, with the files around it. */
data class SmlCodeCompletionRequest(
  val isOnBlankLine: Boolean,
  val mimeType: MimeType?,
  val prefix: String,
  val suffix: String,
  val filePath: String,
  val relatedFiles: List<RelatedFile> = emptyList(),
) {
  data class RelatedFile(val path: String, val content: String, val reason: RelatedFileReason)

  enum class RelatedFileReason { CurrentlyOpen, RecentlyOpened, RecentlyEdited, Colocated, RelatedFile }
}
