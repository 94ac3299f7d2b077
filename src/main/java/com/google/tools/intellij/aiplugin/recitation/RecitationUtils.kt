package com.google.tools.intellij.aiplugin.recitation

import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.api.services.cloudcode_pa.v1internal.model.Citation as ServerCitation
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation

/** Turns the server's citations of an answer into the chat's citations. */
@Service(Service.Level.APP)
class RecitationUtils {
  /** Web sources the answer recites (those without a URL are dropped). */
  fun buildCitationsList(citations: List<ServerCitation>?): List<Citation> =
    citations.orEmpty().mapNotNull { citation ->
      val url = citation.uri ?: return@mapNotNull null
      Citation.Web(CitationAction.CITE, url, range(citation.startIndex, citation.endIndex), citation.license)
    }

  /** Files of the prompt the answer takes from. */
  fun buildPromptCitationsList(promptCitations: List<PromptCitation>?): List<Citation> =
    promptCitations.orEmpty().mapNotNull { citation ->
      val path = citation.filepath ?: return@mapNotNull null
      Citation.LocalFile(CitationAction.CITE_INDIRECT, path, range(citation.startIndex, citation.endIndex))
    }

  /** Whether an answer reciting [citations] is withheld: it cites sources and the user's setting blocks cited content. */
  fun shouldBlockCitedResponse(citations: List<ServerCitation>?): Boolean =
    !citations.isNullOrEmpty() && AiPluginSettingsProvider.getInstance().blockingCitedContentEnabled

  /** Whether the citations of code for [file] can be shown on it: each cited range is a range of the code. */
  fun canHighlightCitations(file: VirtualFile, citations: List<ServerCitation>?, promptCitations: List<PromptCitation>?): Boolean =
    file.isValid &&
      citations.orEmpty().all { it.startIndex in 0..it.endIndex } &&
      promptCitations.orEmpty().all { it.startIndex in 0..it.endIndex }

  private fun range(start: Int?, end: Int?): TextRange {
    val from = start ?: 0
    return TextRange(from, maxOf(from, end ?: from))
  }
}
