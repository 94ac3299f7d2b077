package com.android.tools.idea.studiobot

import com.intellij.openapi.util.TextRange

/** What to do with generated text that cites a source. */
enum class CitationAction {
  CITE,
  CITE_INDIRECT,
  BLOCK,
}

/** A source that a [range] of generated text comes from. */
sealed class Citation {
  abstract val action: CitationAction
  abstract val range: TextRange

  data class Web(
    override val action: CitationAction = CitationAction.CITE,
    val url: String,
    override val range: TextRange,
    val license: String? = null,
  ) : Citation()

  data class RemoteRepository(
    override val action: CitationAction = CitationAction.CITE,
    val repositoryUrl: String,
    val filePath: String,
    override val range: TextRange,
  ) : Citation()

  data class LocalFile(
    override val action: CitationAction = CitationAction.CITE,
    val filePath: String,
    override val range: TextRange,
  ) : Citation()
}
