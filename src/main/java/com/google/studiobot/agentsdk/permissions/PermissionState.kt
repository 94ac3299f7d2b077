package com.google.studiobot.agentsdk.permissions

import java.io.File

/**
 * The stored setting of a permission. Each kind has a string form; lists are stored one entry a
 * line, with the included and excluded parts separated by a line holding only [SEPARATOR].
 */
sealed class PermissionState {
  abstract fun toSerializedString(): String

  companion object {
    internal const val SEPARATOR = "---"

    val STATE_ASK = SimplePermissionState(PermissionDecision.ASK)
    val STATE_APPROVED = SimplePermissionState(PermissionDecision.APPROVED)
    val STATE_DENIED = SimplePermissionState(PermissionDecision.DENIED)

    /** Whether [list] stands for everything ("*"). */
    fun isAllMatch(list: List<String>): Boolean = "*" in list

    fun isAllFiles(list: List<FilePermissionState.FileEntry>): Boolean = list.any { it.path == "*" }

    internal fun joinLists(first: List<String>, second: List<String>): String =
      (first + SEPARATOR + second).joinToString("\n")

    internal fun splitLists(text: String): Pair<List<String>, List<String>> {
      val lines = text.lines()
      val at = lines.indexOf(SEPARATOR)
      val first = if (at == -1) lines else lines.subList(0, at)
      val second = if (at == -1) emptyList() else lines.subList(at + 1, lines.size)
      return first.filter { it.isNotEmpty() } to second.filter { it.isNotEmpty() }
    }
  }
}

/** A plain allow / deny / ask setting. */
data class SimplePermissionState(val decision: PermissionDecision) : PermissionState() {
  override fun toSerializedString(): String =
    when (decision) {
      is PermissionDecision.Approved -> "approved"
      is PermissionDecision.Denied -> "denied"
      else -> "ask"
    }

  companion object {
    fun fromSerializedString(text: String): SimplePermissionState =
      when (text) {
        "approved" -> STATE_APPROVED
        "denied" -> STATE_DENIED
        "ask" -> STATE_ASK
        else -> throw IllegalArgumentException("Unknown permission state '$text'")
      }
  }
}

/** URLs (or URL prefixes) always allowed and never allowed. */
data class UrlPermissionState(
  val included: List<String> = emptyList(),
  val excluded: List<String> = emptyList(),
) : PermissionState() {
  /** Denied if an excluded entry covers [url], approved if an included one does, else ask. */
  fun getDecision(url: String): PermissionDecision =
    when {
      excluded.any { urlMatches(url, it) } -> PermissionDecision.DENIED
      included.any { urlMatches(url, it) } -> PermissionDecision.APPROVED
      else -> PermissionDecision.ASK
    }

  override fun toSerializedString(): String = joinLists(included, excluded)

  companion object {
    /** "*" covers every URL; an entry covers the URL itself and every URL below it. */
    fun urlMatches(url: String, pattern: String): Boolean {
      if (pattern == "*") return true
      val base = pattern.trimEnd('/')
      return url == base || url.startsWith("$base/") || url.startsWith("$base?") || url.startsWith("$base#")
    }

    /** Adds [urls] to the included ones (taking them off the excluded ones) and drops [remove]. */
    fun updateIncludedUrls(state: PermissionState, urls: List<String>, remove: List<String> = emptyList()): UrlPermissionState {
      val s = state.toUrlPermissionState()
      return s.copy(included = (s.included + urls).distinct() - remove.toSet(), excluded = s.excluded - urls.toSet())
    }

    fun updateExcludedUrls(state: PermissionState, urls: List<String>, remove: List<String> = emptyList()): UrlPermissionState {
      val s = state.toUrlPermissionState()
      return s.copy(excluded = (s.excluded + urls).distinct() - remove.toSet(), included = s.included - urls.toSet())
    }

    fun fromSerializedString(text: String): UrlPermissionState =
      splitLists(text).let { (inc, exc) -> UrlPermissionState(inc, exc) }
  }
}

/** The tools of an MCP server that are always allowed ("*" for all). */
data class McpPermissionState(val allowedTools: List<String> = emptyList()) : PermissionState() {
  override fun toSerializedString(): String = allowedTools.joinToString("\n")

  companion object {
    fun updateAllowedTools(state: PermissionState, tools: List<String>, remove: List<String> = emptyList()): McpPermissionState {
      val s = state.toMcpPermissionState()
      return s.copy(allowedTools = (s.allowedTools + tools).distinct() - remove.toSet())
    }

    fun fromSerializedString(text: String): McpPermissionState =
      McpPermissionState(text.lines().filter { it.isNotEmpty() })
  }
}

/** Files (or folders, covering what is below them) always allowed and never allowed. */
data class FilePermissionState(
  val included: List<FileEntry> = emptyList(),
  val excluded: List<FileEntry> = emptyList(),
) : PermissionState() {
  data class FileEntry(val path: String) {
    fun covers(file: String): Boolean =
      path == "*" || File(path).let { base -> File(file).canonicalPath.let { it == base.canonicalPath || it.startsWith(base.canonicalPath + File.separator) } }
  }

  fun getDecision(file: String): PermissionDecision? =
    when {
      excluded.any { it.covers(file) } -> PermissionDecision.DENIED
      included.any { it.covers(file) } -> PermissionDecision.APPROVED
      else -> null
    }

  override fun toSerializedString(): String = joinLists(included.map { it.path }, excluded.map { it.path })

  /** The entry of the included (or excluded) list that already covers [file], if any. */
  fun findCoveringAncestor(file: File, included: Boolean): FileEntry? =
    (if (included) this.included else excluded).firstOrNull { it.covers(file.path) }

  companion object {
    /** Adds [files] to the included ones (taking them off the excluded ones) and drops [remove]. */
    fun updateIncludedFiles(state: PermissionState, files: List<File>, remove: List<File> = emptyList()): FilePermissionState {
      val s = toFilePermissionState(state)
      val add = files.map { FileEntry(it.path) }
      return s.copy(included = (s.included + add).distinct() - remove.map { FileEntry(it.path) }.toSet(), excluded = s.excluded - add.toSet())
    }

    fun updateExcludedFiles(state: PermissionState, files: List<File>, remove: List<File> = emptyList()): FilePermissionState {
      val s = toFilePermissionState(state)
      val add = files.map { FileEntry(it.path) }
      return s.copy(excluded = (s.excluded + add).distinct() - remove.map { FileEntry(it.path) }.toSet(), included = s.included - add.toSet())
    }

    fun fromSerializedString(text: String): FilePermissionState =
      splitLists(text).let { (inc, exc) -> FilePermissionState(inc.map(::FileEntry), exc.map(::FileEntry)) }
  }
}

/** Command prefixes always allowed and never allowed. */
data class ExecutePermissionState(
  val allowedCommands: List<String> = emptyList(),
  val disallowedCommands: List<String> = emptyList(),
) : PermissionState() {
  override fun toSerializedString(): String = joinLists(allowedCommands, disallowedCommands)

  companion object {
    fun updateAllowedCommands(state: PermissionState, commands: List<String>, remove: List<String> = emptyList()): ExecutePermissionState {
      val s = state.toExecutePermissionState()
      return s.copy(allowedCommands = (s.allowedCommands + commands).distinct() - remove.toSet(), disallowedCommands = s.disallowedCommands - commands.toSet())
    }

    fun updateDisallowedCommands(state: PermissionState, commands: List<String>, remove: List<String> = emptyList()): ExecutePermissionState {
      val s = state.toExecutePermissionState()
      return s.copy(disallowedCommands = (s.disallowedCommands + commands).distinct() - remove.toSet(), allowedCommands = s.allowedCommands - commands.toSet())
    }

    fun fromSerializedString(text: String): ExecutePermissionState =
      splitLists(text).let { (allowed, disallowed) -> ExecutePermissionState(allowed, disallowed) }
  }
}

/**
 * This state as a [UrlPermissionState]; a plain approved (denied) state becomes "all URLs
 * included (excluded)".
 */
fun PermissionState?.toUrlPermissionState(): UrlPermissionState =
  when (this) {
    is UrlPermissionState -> this
    is SimplePermissionState ->
      when (decision) {
        is PermissionDecision.Approved -> UrlPermissionState(included = listOf("*"))
        is PermissionDecision.Denied -> UrlPermissionState(excluded = listOf("*"))
        else -> UrlPermissionState()
      }
    else -> UrlPermissionState()
  }

fun PermissionState?.toMcpPermissionState(): McpPermissionState =
  when (this) {
    is McpPermissionState -> this
    is SimplePermissionState ->
      if (decision is PermissionDecision.Approved) McpPermissionState(listOf("*")) else McpPermissionState()
    else -> McpPermissionState()
  }

fun PermissionState?.toExecutePermissionState(): ExecutePermissionState =
  when (this) {
    is ExecutePermissionState -> this
    is SimplePermissionState ->
      when (decision) {
        is PermissionDecision.Approved -> ExecutePermissionState(allowedCommands = listOf("*"))
        is PermissionDecision.Denied -> ExecutePermissionState(disallowedCommands = listOf("*"))
        else -> ExecutePermissionState()
      }
    else -> ExecutePermissionState()
  }

/**
 * This state as a [FilePermissionState]; a plain approved (denied) state becomes "all files
 * included (excluded)".
 */
fun toFilePermissionState(state: PermissionState?): FilePermissionState =
  when (state) {
    is FilePermissionState -> state
    is SimplePermissionState ->
      when (state.decision) {
        is PermissionDecision.Approved -> FilePermissionState(included = listOf(FilePermissionState.FileEntry("*")))
        is PermissionDecision.Denied -> FilePermissionState(excluded = listOf(FilePermissionState.FileEntry("*")))
        else -> FilePermissionState()
      }
    else -> FilePermissionState()
  }

@JvmName("toUrlPermissionStateOf")
fun toUrlPermissionState(state: PermissionState?): UrlPermissionState = state.toUrlPermissionState()

@JvmName("toMcpPermissionStateOf")
fun toMcpPermissionState(state: PermissionState?): McpPermissionState = state.toMcpPermissionState()

@JvmName("toExecutePermissionStateOf")
fun toExecutePermissionState(state: PermissionState?): ExecutePermissionState = state.toExecutePermissionState()

/** Canonical form of this file, or its absolute form when it cannot be resolved. */
fun File.safeCanonicalFile(): File = safeCanonicalFile(this)
