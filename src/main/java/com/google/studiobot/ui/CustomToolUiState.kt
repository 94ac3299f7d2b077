package com.google.studiobot.ui

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import org.jetbrains.jewel.ui.icon.IconKey
import com.google.studiobot.agentsdk.trajectory.StepStatus
import java.io.File

/** What a tool's presenter shows in its timeline card. */
sealed interface CustomToolUiState {
  /** A read_file call: the file (an image file when [blob] holds one) and the lines read. */
  data class ReadFile(
    val title: String,
    val status: StepStatus,
    val isError: Boolean,
    val absolutePath: String,
    val displayName: String,
    val fileIcon: KeyedIcon?,
    /** The first line read (1-based), or -1 when the whole file was read. */
    val startLine: Int,
    val endLine: Int,
    val blob: File? = null,
  ) : CustomToolUiState {
    val imageFile: File?
      get() = blob

    val displayFileName: String
      get() = displayName
  }

  /** A declarations outline of a file: one line per declaration with its line range. */
  data class ReadFileOutline(
    val title: String,
    val status: StepStatus,
    val isError: Boolean,
    val absolutePath: String,
    val displayName: String,
    val entries: List<OutlineEntry>,
  ) : CustomToolUiState

  data class OutlineEntry(val text: String, val line: Int)

  /** A search (files, text, symbols): its terms and the results found. */
  data class SearchResults(
    val title: String,
    val status: StepStatus,
    val showError: Boolean,
    val icon: IconKey,
    val terms: List<String>,
    val searchResults: List<SearchResult>,
    val totalResultsCount: Int,
    val hasExactMatches: Boolean,
    val inputData: Map<String, Any?>,
  ) : CustomToolUiState

  data class SearchResult(
    val absoluteFilePath: String,
    val projectRelativeFilePath: String,
    val line: Int,
    val preview: String,
    val isDirectory: Boolean,
    val isExact: Boolean,
  )

  /** Knowledge-base results: their titles and links. */
  data class AkbResults(val title: String, val status: StepStatus, val results: List<KnowledgeResult>) : CustomToolUiState

  data class KnowledgeResult(val title: String, val url: String, val snippet: String)

  /** A file analysis: the problems found, one line each. */
  data class AnalyzeFile(val title: String, val status: StepStatus, val isError: Boolean, val problems: List<String>) : CustomToolUiState

  /** A question put to the user and, once given, the answer. */
  data class AskUser(val question: String, val status: StepStatus, val answer: List<String>?) : CustomToolUiState

  /** A sub-agent's run: its own timeline. */
  data class SubAgent(val title: String, val status: StepStatus, val items: List<TimelineItemUiState>) : CustomToolUiState

  /** A generated image, once there is one. */
  data class GenerateImage(val title: String, val status: StepStatus, val imageFile: File?) : CustomToolUiState

  /** A web page read: its address and the first part of its text. */
  data class ReadUrl(val title: String, val status: StepStatus, val url: String, val excerpt: String?) : CustomToolUiState

  /** A shell command: the command, its output so far and its exit code once done. */
  data class RunShellCommand(
    val title: String,
    val status: StepStatus,
    val command: String,
    val output: String,
    val exitCode: Int?,
    /** The running (or finished) process's terminal connection; null for a restored call. */
    val ttyConnector: com.jediterm.terminal.TtyConnector? = null,
    /** Whether the user may type into the process. */
    val interactive: Boolean = false,
  ) : CustomToolUiState
}
