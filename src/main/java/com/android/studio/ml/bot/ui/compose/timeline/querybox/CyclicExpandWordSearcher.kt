package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.intellij.openapi.project.Project

/** Finds the words a word of the query box can be expanded to: from the query itself, then from the open editor. */
class CyclicExpandWordSearcher {
  /** Words longer than [prefix] that start with it, nearest first. */
  suspend fun findWords(project: Project, prefix: String, text: String): List<String> =
    SymbolSearcher(prefix).addMatchesFromText(text, backwards = true).addMatchesFromCurrentEditor(project).getSymbols()
}
