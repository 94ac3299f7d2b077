/*
 * Builds a plain-text summary of recent activity for the agent from a Local History scan. It
 * remembers, per project, the newest change id already reported, so each call covers only newer
 * changes. A fresh Summary collects one line per event, external change or edit that the scanner
 * reports, and text() yields null when nothing was found.
 */
package com.android.studio.ml.bot.context

import com.google.aiplugin.agents.AgentContextProvider
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tells the agent what happened in the project since its last turn, from Local History: files
 * the user edited (with the lines changed), files changed outside the IDE, refactorings and VCS
 * operations. The agent's own edits are left out.
 */
class LocalHistoryContextProvider : AgentContextProvider {
  /**
   * Weak keys let a closed project's entry be dropped. A project with no entry is scanned from -1,
   * so every change newer than -1 is included.
   */
  private val lastProcessedIds: MutableMap<Project, Long> = Collections.synchronizedMap(WeakHashMap())

  override val asReference: Boolean?
    get() = false

  override suspend fun getContext(project: Project): String? {
    val summary = Summary(project)
    val newest = readAction { project.service<LocalHistoryScannerImpl>().scanHistory(project, lastProcessedIds[project] ?: -1, summary) }
    // The scanner returns -1 when it saw nothing, so the old id is kept and the next call scans
    // from it again.
    if (newest >= 0) lastProcessedIds[project] = newest
    return summary.text()
  }

  private class Summary(private val project: Project) : LocalHistoryScanner.HistoryCollector {
    private val lines = mutableListOf<String>()

    /**
     * Paths under the project base path are shown relative to it; other paths stay as given.
     */
    private fun relative(path: String) = project.basePath?.let { path.removePrefix("$it/") } ?: path

    override fun addEvent(name: String, timestamp: Long) {
      lines += "- $name"
    }

    override fun addExternalChange(path: String, file: VirtualFile, timestamp: Long) {
      lines += "- ${relative(path)} was changed outside the IDE"
    }

    override fun addFileEdit(path: String, file: VirtualFile, oldContent: String, newContent: String, timestamp: Long) {
      val old = oldContent.lines()
      val new = newContent.lines()
      val removed = old - new.toSet()
      // These are set differences, not a diff. With old lines a,b,c and new lines a,c,d,d, added
      // is d,d (+2) and removed is b (-1); moved lines count as neither. At most five of each are
      // quoted, trimmed.
      val added = new - old.toSet()
      lines += "- The user edited ${relative(path)} (+${added.size} -${removed.size} lines)" +
        added.take(5).joinToString("") { "\n    + ${it.trim()}" } + removed.take(5).joinToString("") { "\n    - ${it.trim()}" }
    }

    fun text(): String? = if (lines.isEmpty()) null else "Recent activity in the IDE since the last message:\n" + lines.joinToString("\n")
  }
}
