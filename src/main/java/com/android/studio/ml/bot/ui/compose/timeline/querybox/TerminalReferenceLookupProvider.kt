/*
 * Lists open terminals as query-box references when both the context-attachment and
 * terminal-selection flags are on, matching them by id or by a prefix of the word in
 * TERMINAL_PREFIX for the active terminal, then capping the result at the requested count.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.TerminalReference

/**
 * Provides references to terminal outputs for the query box autocompletion.
 */
class TerminalReferenceLookupProvider : ReferenceLookupProvider {

  override suspend fun getReferencesByPrefix(
    context: ReferenceLookupProvider.Context,
    prefix: String,
    maxReferences: Int,
  ): List<QueryReference> {
    if (!StudioBotFlags.getInstance().isContextAttachmentEnabled ||
        !StudioBotFlags.getInstance().isTerminalSelectionEnabled
    ) {
      return emptyList()
    }

    val terminals = TerminalService.getInstance(context.project).getOpenTerminals()
    // Sorting happens before take, so the active terminal comes first and survives truncation,
    // with the rest ordered by id.
    return terminals
      .filter {
        // An empty prefix matches every terminal, since contains("") is true. A prefix such as
        // "term" also matches the active terminal even when its id lacks "term".
        it.id.contains(prefix, ignoreCase = true) || (it.isActive && TERMINAL_PREFIX.startsWith(prefix, ignoreCase = true))
      }
      .distinct()
      .sortedWith(compareByDescending<TerminalService.TerminalInfo> { it.isActive }.thenBy { it.id })
      .take(maxReferences)
      .map { TerminalReference(it.id, it.isActive) }
  }

  companion object {
    /** A prefix of this word also matches the active terminal. */
    private const val TERMINAL_PREFIX: String = "terminal"
  }
}
