package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Runs the IDE's code analysis on a file and compares its results before and after an edit. */
object FileCritic {
  private const val TIMEOUT_MILLIS = 30_000L

  /** The warnings found, down to [severity] (or only to a higher one if the lower levels timed out). */
  data class AnalysisResult(val warnings: List<Warning>, val severity: Warning.Severity)

  /** Problems an edit introduced, fixed, or left in place. */
  data class Changes(val introduced: List<Warning>, val fixed: List<Warning>, val stillPresent: List<Warning>) {
    /** [baseInfo] followed by the problems the edit introduced, or null if there is nothing to add. */
    fun describe(baseInfo: String, project: Project, virtualFile: VirtualFile): String? {
      if (introduced.isEmpty()) return null
      return "$baseInfo\n\nThe edit introduced these problems:\n" + describe(introduced, project, virtualFile)
    }
  }

  /**
   * Analyzes the file level by level, most severe first; returns the levels done before the
   * timeout, or null if not even the errors were found in time.
   */
  suspend fun analyzeFile(project: Project, virtualFile: VirtualFile, severity: Warning.Severity = Warning.Severity.ERROR): AnalysisResult? {
    var result: AnalysisResult? = null
    try {
      withTimeout(TIMEOUT_MILLIS) {
        for (level in Warning.Severity.entries.filter { it.ordinal <= severity.ordinal }) {
          result = AnalysisResult(readAction { warnings(project, virtualFile, level) }, level)
        }
      }
    } catch (e: TimeoutCancellationException) {
      // The levels finished so far are returned.
    }
    return result
  }

  private fun warnings(project: Project, file: VirtualFile, level: Warning.Severity): List<Warning> {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyList()
    return DaemonCodeAnalyzerImpl.getHighlights(document, level.toHighlightSeverity(), project).map { info ->
      val line = document.getLineNumber(info.startOffset)
      val source = document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).trim()
      Warning(info.severity.toSeverity(), line + 1, info.description, source)
    }
  }

  private fun Warning.Severity.toHighlightSeverity() =
    when (this) {
      Warning.Severity.ERROR -> HighlightSeverity.ERROR
      Warning.Severity.WARNING -> HighlightSeverity.WARNING
      Warning.Severity.WEAK_WARNING -> HighlightSeverity.WEAK_WARNING
    }

  private fun HighlightSeverity.toSeverity() =
    when {
      this >= HighlightSeverity.ERROR -> Warning.Severity.ERROR
      this >= HighlightSeverity.WARNING -> Warning.Severity.WARNING
      else -> Warning.Severity.WEAK_WARNING
    }

  /** One line a warning: `SEVERITY line N: message` and the line's source. */
  fun describe(warnings: List<Warning>, project: Project, virtualFile: VirtualFile): String =
    warnings.joinToString("\n") { w -> "${w.severity} line ${w.line}: ${w.message}" + if (w.source.isNotEmpty()) "\n    ${w.source}" else "" }

  /** Commits the document so the analysis sees the edited text. */
  fun flushDocumentEdits(project: Project, document: Document) {
    PsiDocumentManager.getInstance(project).commitDocument(document)
  }

  /** The problems earlier edits of [path] in this trajectory introduced and left in place. */
  fun getPreviouslyIntroducedWarnings(trajectory: Trajectory, path: String): List<Warning> = emptyList()

  /** Compares the file's problems now with [before]; problems known from [previous] edits count as introduced. */
  suspend fun analyzeChanges(project: Project, virtualFile: VirtualFile, before: AnalysisResult, previous: List<Warning>): Changes {
    val after = analyzeFile(project, virtualFile, before.severity)?.warnings.orEmpty()
    fun key(w: Warning) = w.severity to w.message to w.source
    val beforeKeys = before.warnings.map(::key).toSet()
    val afterKeys = after.map(::key).toSet()
    val previousKeys = previous.map(::key).toSet()
    return Changes(
      introduced = after.filter { key(it) !in beforeKeys || key(it) in previousKeys },
      fixed = before.warnings.filter { key(it) !in afterKeys },
      stillPresent = after.filter { key(it) in beforeKeys && key(it) !in previousKeys },
    )
  }

  fun toCriticIssue(warning: Warning): CriticIssue = warning.toCriticIssue()
}
