package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.getUniqueFile
import com.google.aiplugin.agents.projectRelativePath
import com.google.studiobot.agentsdk.tools.SessionStorage
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.utils.getUniqueFile as getUniqueToolFile
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.nio.file.Path
import java.util.Locale
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.io.path.bufferedWriter
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal const val INVALID_LINE_NUMBER = -1

/**
 * This pair stands for a result with no known line: INVALID_LINE_NUMBER with empty text.
 */
internal val DEFAULT_LINE_AND_TEXT = INVALID_LINE_NUMBER to ""

/** Instructions describing how to page through search results that overflow the response limit. */
internal const val PAGINATION_INSTRUCTIONS =
  "If the search results exceed the response limit, the tool dumps all overflowed results into a plain text file, and " +
    "specifies the file's absolute path in the response. Since each line in this plain text file represents exactly one " +
    "search result, you can read the file in specific line ranges to implement pagination.\n"

internal const val BASE_SEARCH_RESULT_DESCRIPTION =
  "A formatted plain text string with search results grouped by semantic root (Project source, Gradle, Android SDK) " +
    "where each entry includes "

internal const val SYMBOL_ARG_DESCRIPTION =
  """The name of the declaration to find (e.g., "MyClass") or its Fully Qualified Name (e.g., "com.package.MyClass#myMethod"). CRITICAL RULES about symbol:
  1. NO SIGNATURES: Do NOT include parentheses, parameter lists, or types. (Use "song", NOT "song(String?)").
  2. SEPARATOR FOR MEMBERS: Use '#' as the separator between class and member variables or functions (e.g., "com.metrolist.music.db.DatabaseDao#song").
  3. USE FQN FOR PRECISION: If a symbol name is common, provide the Fully Qualified Name to avoid irrelevant results.
  4. CASE INSENSITIVE: Search is case-insensitive."""

internal const val SEMANTIC_RELATIONSHIP_INSTRUCTIONS =
  "IMPORTANT: This tool understands semantic relationships. If a search for a simple name returns too many results, " +
    "do not try to add parentheses or parameters. Instead, use the Fully Qualified Name (FQN) to narrow the search " +
    "to a specific package or class.\n"

private const val VIRTUAL_FILE_PATH_SEPARATOR = "/"

private const val REGEX_SPECIAL_CHARS = "\\^$.|?*+()[]{}"

internal val REGEX_SPECIAL_CHAR_ARRAY = REGEX_SPECIAL_CHARS.toCharArray()

/**
 * Checks if a string is a valid regex. If not, it's treated as a literal string.
 *
 * @param pattern The pattern to be searched.
 * @return The input `pattern` if it's a valid regex, otherwise the escaped version of the input `pattern`.
 */
internal fun sanitize(pattern: String) =
  try {
    // The pattern is compiled only to check its syntax. "foo(" fails and is escaped into a
    // literal, while "a.b" compiles and keeps "." as a wildcard.
    Pattern.compile(pattern)
    pattern
  } catch (_: PatternSyntaxException) {
    Regex.escape(pattern)
  }

/**
 * Extracts the class name or variable name from a symbol string.
 * If the symbol contains a signature (parentheses, parameter lists, return types),
 * it strips it and returns only the base name.
 */
internal fun sanitizeSymbol(symbol: String): String {
  val trimmed = symbol.trim()
  val separators = charArrayOf(' ', '\t', '\n', '(', ':', '[', '{')
  // The symbol is cut at the first whitespace, '(', ':', '[' or '{': "song(String?)" gives "song"
  // and "x: Int" gives "x". '#' and '.' are kept, so "com.pkg.Dao#song" passes through whole.
  val index = trimmed.indexOfAny(separators)
  return if (index != -1) trimmed.substring(0, index) else trimmed
}

/**
 * Checks if a string contains only literal characters (i.e., does not contain any regex special characters).
 */
internal fun String.isLiteral(): Boolean = none { REGEX_SPECIAL_CHARS.contains(it) }

internal fun Project.resolveDirectory(directory: String): String {
  // An empty directory stays empty instead of being resolved against the project root.
  if (directory.isEmpty()) return ""

  // Try to find by VFS URL first (works for file://, jar://, jrt://, etc.)
  var resolvedFile = VirtualFileManager.getInstance().findFileByUrl(directory)
  // Resolution order is VFS URL, then absolute local path, then a path relative to the guessed
  // project directory.
  if (resolvedFile == null) {
    resolvedFile = if (File(directory).isAbsolute) {
      // Try as absolute local path
      LocalFileSystem.getInstance().findFileByPath(directory)
    } else {
      // Try as relative to project root
      ProjectUtil.guessProjectDir(this)?.findFileByRelativePath(directory)
    }
  }

  // An unresolved directory is returned unchanged rather than as null.
  return resolvedFile?.path ?: directory
}

/**
 * Checks if a file's path relative to the project base will match a glob pattern.
 *
 * @param virtualFile The file to match against the pattern.
 * @param pattern The glob pattern to match against the file, expected to be relative to the project.
 */
internal fun matchesPattern(project: Project, virtualFile: VirtualFile, pattern: String): Boolean {
  // An empty pattern matches every file.
  if (pattern.isEmpty()) {
    return true
  }
  // The regex is anchored at both ends, so the glob must cover the whole project-relative path.
  val path = projectRelativePath(virtualFile, project)
  val regex = convertGlobToRegex(pattern)

  return regex.matches(path)
}

/** Converts a glob pattern (supporting `?`, `*`, `**`, braces `{}`, and commas) to a Regex. */
internal fun convertGlobToRegex(glob: String): Regex {
  val regexPart = StringBuilder("^")
  var i = 0
  var braceLevel = 0

  while (i < glob.length) {
    // '?' maps to ".", which also matches "/". Characters not listed below, such as '[' and ']',
    // are copied unescaped and keep their regex meaning.
    when (glob[i]) {
      '*' -> {
        // Check for '**'
        if (i + 1 < glob.length && glob[i + 1] == '*') {
          // "**" becomes ".*", which crosses "/" boundaries, unlike a single '*'.
          i++ // Skip the second '*'

          // If '**' is followed by a '/', it may also match zero directories
          if (i + 1 < glob.length && glob[i + 1] == '/') {
            regexPart.append("(?:.*/)?")
            i++ // Skip the '/'
          } else {
            regexPart.append(".*")
          }
        } else {
          // Single '*' -> match any character except separator
          regexPart.append("[^/]*")
        }
      }

      '?' -> regexPart.append(".")
      '{' -> {
        regexPart.append("(")
        braceLevel++
      }

      '}' -> {
        if (braceLevel > 0) {
          regexPart.append(")")
          braceLevel--
        } else {
          regexPart.append("}")
        }
      }

      ',' -> regexPart.append("|")
      // Escape special regex chars to treat them literally
      '.', '\\', '+', '(', ')', '^', '$', '|' -> regexPart.append("\\").append(glob[i])

      else -> regexPart.append(glob[i])
    }
    i++
  }

  // Close any unclosed braces to prevent crashes (Best Effort)
  repeat(braceLevel) { regexPart.append(")") }

  regexPart.append("$")
  // Matching ignores case, so "*.KT" matches "Foo.kt".
  return Regex(regexPart.toString(), RegexOption.IGNORE_CASE)
}

internal fun <T> writeJsonl(
  sessionStorage: SessionStorage,
  step: MutableToolCallStep,
  list: List<T>,
  serializer: KSerializer<T>,
): Path {
  val outputPath =
    sessionStorage.getToolStorage(step).getUniqueToolFile(step.toolName, "jsonl")
  outputPath.bufferedWriter().use { writer ->
    for (item in list) {
      // With the default Json configuration the output has no line breaks, so each item is one
      // JSONL record.
      writer.write(Json.encodeToString(serializer, item))
      writer.newLine()
    }
  }
  return outputPath
}

// Variant of writeJsonl for the plugin's own session storage, keyed by tool name.
internal fun <T> writeJsonlV1(
  sessionStorage: com.google.aiplugin.agents.SessionStorage,
  toolName: String,
  list: List<T>,
  serializer: KSerializer<T>,
): Path {
  val outputPath = getUniqueFile(sessionStorage.getToolStorage(toolName), toolName, "jsonl")
  outputPath.bufferedWriter().use { writer ->
    for (item in list) {
      writer.write(Json.encodeToString(serializer, item))
      writer.newLine()
    }
  }
  return outputPath
}

/**
 * The plain text result files should have one search result per line. Each line should be human readable without
 * scrolling. This function formats the given [value] into a single line:
 * 1. Removes trailing whitespaces from each line, for example, "a    \nb  \n" becomes "a\nb".
 * 2. Filters out empty lines, for example, "a\n \nb\n" becomes "a\nb".
 * 3. Joins the remaining lines with a literal "\n" string.
 */
private fun toSingleLine(value: String) = value.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\\n")

@JvmName("writePlainTextTo")
internal fun SessionStorage.writePlainText(step: MutableToolCallStep, list: List<String>): Path = writePlainText(this, step, list)

internal fun writePlainText(sessionStorage: SessionStorage, step: MutableToolCallStep, list: List<String>): Path {
  val outputPath = sessionStorage.getToolStorage(step).getUniqueToolFile(step.toolName, "txt")
  outputPath.bufferedWriter().use { writer ->
    for (item in list) {
      // Each item becomes exactly one line, so line N of the file is result N, which the
      // pagination instructions rely on. An empty or whitespace-only item still writes an empty
      // line, keeping the count aligned.
      writer.write(toSingleLine(item))
      writer.newLine()
    }
  }
  return outputPath
}

// Variant of writePlainText for the plugin's own session storage, keyed by tool name.
internal fun writePlainTextV1(
  sessionStorage: com.google.aiplugin.agents.SessionStorage,
  toolName: String,
  list: List<String>,
): Path {
  val outputPath = getUniqueFile(sessionStorage.getToolStorage(toolName), toolName, "txt")
  outputPath.bufferedWriter().use { writer ->
    for (item in list) {
      writer.write(toSingleLine(item))
      writer.newLine()
    }
  }
  return outputPath
}

/**
 * Returns a sublist of elements from the receiver list, maintaining the original order, ensuring that the total character count (obtained by
 * applying [computeLength] to each element) does not exceed the specified [limit].
 *
 * The function iterates through the elements and adds them to the result until adding the next element would exceed the [limit].
 */
internal inline fun <T> List<T>.takeElementsNotExceedingCharsLimit(
  limit: Int = 30000,
  computeLength: (T) -> Int,
): List<T> {
  var currentTotalChars = 0
  val result = mutableListOf<T>()

  for (item in this) {
    val itemLength = computeLength(item)
    // The loop stops at the first element that would overflow, even if later, shorter ones would
    // still fit. With limit 10 and lengths 4, 5, 3, the result holds the first two (9 chars). A
    // first element longer than limit gives an empty list.
    if (currentTotalChars + itemLength > limit) {
      break
    }
    currentTotalChars += itemLength
    result.add(item)
  }
  return result
}

internal fun Project.getRepositoryPath(file: VirtualFile? = null): String? {
  // With no file and no workspaceFile, basePath is returned. Otherwise the content root is looked
  // up under a read action and is null when the file lies outside every content root.
  val workSpaceFile = file ?: workspaceFile ?: return basePath
  return runReadActionBlocking { ProjectFileIndex.getInstance(this).getContentRootForFile(workSpaceFile) }?.path
}

/**
 * Formats search results into a human-readable string.
 */
internal fun <T> formatSearchResults(
  project: Project,
  results: Map<String, List<SearchToolResult<T>>>,
  maxResultsInResponse: Int,
  maxResults: Int,
  fileContainingFullResults: Path?,
): String {
  return buildString {
    // The overflow header appears only when more results exist than are shown. The file line
    // appears only when a file was written, and its size only when that file exists on disk.
    if (maxResults > maxResultsInResponse) {
      append("There are $maxResults results. ")
      if (fileContainingFullResults != null) {
        val fileSize = getFormattedFileSize(fileContainingFullResults)
        val sizeSuffix = if (fileSize != null) " ($fileSize)" else ""
        append("You can obtain the full list by reading this file:\n$fileContainingFullResults$sizeSuffix\n")
      }
      append("Here are the first $maxResultsInResponse results:\n\n")
    }
    append(formatResultsBySemanticRoot(project, results))
  }.trim()
}

/**
 * Formats results grouped by semantic root.
 */
internal fun <T> formatResultsBySemanticRoot(
  project: Project,
  results: Map<String, List<SearchToolResult<T>>>,
): String {
  // This is also true for an empty map, since all() holds on no elements.
  if (results.values.all { it.isEmpty() }) {
    return "No matches found"
  }

  // With no provider both paths are null, so no result is matched to Gradle or AndroidSdk.
  val gradlePath = AndroidGradleSemanticRootProvider.current()?.getGradlePath(project)
  val androidSdk = AndroidGradleSemanticRootProvider.current()?.getAndroidSdkPath()
  // Roots are sorted longest path first, so that when one root lies inside another,
  // groupResultsBySemanticRoots picks the more specific one.
  val nonProjectSemanticRoots = listOfNotNull(
    gradlePath?.let { SemanticRoot.Gradle to gradlePath },
    androidSdk?.let { SemanticRoot.AndroidSdk to androidSdk }
  ).sortedByDescending { it.second.length }

  val finalGroupedResults = mutableMapOf<SemanticRoot, MutableList<SearchResultGroup<T>>>()
  val resultsWithoutDeduplication = mutableMapOf<SemanticRoot, MutableList<SearchToolResult<T>>>()

  fun classifyResultsForRoot(
    resultsWithoutDeduplication: MutableMap<SemanticRoot, MutableList<SearchToolResult<T>>>,
    @Suppress("ktlint")
    finalGroupedResults: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
    root: SemanticRoot,
    resultsUnderRoot: List<SearchToolResult<T>>,
  ) {
    // Single result: keep it aside until all roots have been classified.
    if (resultsUnderRoot.size == 1) {
      resultsWithoutDeduplication.getOrPut(root, ::mutableListOf).add(resultsUnderRoot.single())
      return
    }
    // Multiple results: group by longest common ancestor
    addGroup(finalGroupedResults, root, resultsUnderRoot)
  }

  for ((originalContentRoot, resultsUnderRoot) in results) {
    if (resultsUnderRoot.isEmpty()) continue

    val (overriddenSemanticRoot, contentRoot) = parseContentRoot(originalContentRoot)
    // Results under a GeneratedFiles root are classified as a whole, without resolving each result's root.
    if (overriddenSemanticRoot == SemanticRoot.GeneratedFiles) {
      classifyResultsForRoot(
        resultsWithoutDeduplication = resultsWithoutDeduplication,
        finalGroupedResults = finalGroupedResults,
        root = overriddenSemanticRoot,
        resultsUnderRoot = resultsUnderRoot,
      )
    } else {
      // For other roots, resolve each result's specific semantic root (Gradle, Android SDK or unclassified).
      val subGrouped = groupResultsBySemanticRoots(resultsUnderRoot, nonProjectSemanticRoots)
      // An Unclassified sub-group is reported as ProjectSource whenever the key parsed to a
      // content root path.
      for ((root, rootResults) in subGrouped) {
        // Fallback resolution: an unclassified result under a known content root belongs to ProjectSource.
        val targetRoot = if (root == SemanticRoot.Unclassified && contentRoot != null) {
          SemanticRoot.ProjectSource
        } else {
          root
        }
        classifyResultsForRoot(
          resultsWithoutDeduplication = resultsWithoutDeduplication,
          finalGroupedResults = finalGroupedResults,
          root = targetRoot,
          resultsUnderRoot = rootResults,
        )
      }
    }
  }

  // Add files pending deduplication to the final result
  for ((semanticRoot, resultsUnderRoot) in resultsWithoutDeduplication) {
    // This runs only after every content root has been visited. Single results from different
    // content roots that land in the same semantic root are therefore grouped together under one
    // common ancestor.
    addGroup(finalGroupedResults, semanticRoot, resultsUnderRoot)
  }

  return formatGroupedResults(finalGroupedResults)
}

/**
 * Parses a content root key that may contain a semantic label prefix (e.g. "GeneratedFiles:/path/to/root").
 *
 * @return A pair of the recognized [SemanticRoot] and the actual path, or (null, key) if no label is found.
 */
private fun parseContentRoot(originalContentRoot: String?): Pair<SemanticRoot?, String?> {
  if (originalContentRoot == null) return null to null

  val colonIndex = originalContentRoot.indexOf(':')
  if (colonIndex == -1) return null to originalContentRoot

  val label = originalContentRoot.substring(0, colonIndex)
  // The label must equal a SemanticRoot label exactly, and only the first colon splits. A Windows
  // key like "C:/src" yields label "C", which matches nothing, so the whole key is kept as the
  // path.
  val matchedRoot = if (label.isNotEmpty()) SemanticRoot.entries.find { it.label == label } else null

  return if (matchedRoot != null) {
    matchedRoot to originalContentRoot.substring(colonIndex + 1)
  } else {
    null to originalContentRoot
  }
}

/** A group of search results under the same semantic root with a common path prefix (or empty for unique paths). */
private data class SearchResultGroup<T>(val path: String, val results: List<SearchToolResult<T>>)

private fun <T> groupResultsBySemanticRoots(
  results: List<SearchToolResult<T>>,
  semanticRoots: List<Pair<SemanticRoot, String>>
): Map<SemanticRoot, MutableList<SearchToolResult<T>>> {
  val groupedResults = mutableMapOf<SemanticRoot, MutableList<SearchToolResult<T>>>()
  /**
   * A path matches a root only if it equals the root or continues it with "/". A root "/sdk"
   * therefore does not claim "/sdk-tools/x".
   */
  for (result in results) {
    // Assign each file to the first qualifying semantic root.
    // Since semanticRoots is sorted by descending path length, more specific roots come first.
    val root = semanticRoots.firstOrNull { (_, path) ->
      result.path == path || result.path.startsWith("$path$VIRTUAL_FILE_PATH_SEPARATOR")
    }?.first ?: SemanticRoot.Unclassified
    groupedResults.getOrPut(root, ::mutableListOf).add(result)
  }
  return groupedResults
}

private fun <T> addGroup(
  groupsByRoot: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  root: SemanticRoot,
  resultsToGroup: List<SearchToolResult<T>>,
) {
  // Single result: no further grouping required.
  if (resultsToGroup.size == 1) {
    val result = resultsToGroup.single()
    // A single result keeps its full path as the label and is printed inline.
    groupsByRoot.getOrPut(root, ::mutableListOf).add(SearchResultGroup(result.path, resultsToGroup))
    return
  }

  val pathsInGroup = resultsToGroup.map { it.path }
  val commonAncestor = findLongestCommonAncestor(pathsInGroup)

  groupWithCommonAncestor(groupsByRoot, commonAncestor, resultsToGroup, root)
}

private fun <T> groupWithCommonAncestor(
  groupsByRoot: MutableMap<SemanticRoot, MutableList<SearchResultGroup<T>>>,
  commonAncestor: String,
  resultsToGroup: List<SearchToolResult<T>>,
  root: SemanticRoot,
) {
  // With no shared ancestor, paths stay unchanged and the empty label makes appendFormattedGroup
  // list them flat.
  if (commonAncestor.isEmpty()) {
    groupsByRoot.getOrPut(root, ::mutableListOf).add(SearchResultGroup("", resultsToGroup))
    return
  }
  for (result in resultsToGroup) {
    // This rewrites each result's path in place, relative to the ancestor: with ancestor "/a/b",
    // "/a/b/c/D.kt" becomes "c/D.kt". A path equal to the ancestor becomes "", while a leftover of
    // exactly "/" is kept. Afterwards the caller's result objects no longer hold absolute paths.
    val relativePath = result.path.substring(commonAncestor.length).let { if (it == "/") it else it.removePrefix("/") }
    result.path = relativePath
  }
  groupsByRoot.getOrPut(root, ::mutableListOf).add(SearchResultGroup(commonAncestor, resultsToGroup))
}

/**
 * Computes the longest common ancestor path for a list of absolute paths.
 * If no common ancestor is found, returns an empty string.
 * For `/path/to/a`, `/path/to/b`, returns `/path/to`.
 * For `/path/to/one.kt`, `/path/to/two.kt`, returns `/path/to`.
 *
 * @param paths List of absolute paths to compute the LCA for.
 * @return The longest common ancestor path or an empty string if none is found.
 */
internal fun findLongestCommonAncestor(paths: List<String>): String {
  // A single path is returned whole, even when it is a file path. An empty list gives "".
  if (paths.size <= 1) return paths.firstOrNull() ?: ""

  // 1. Compute the "raw" common prefix of all paths.
  val rawPrefix = paths.reduce { acc, path -> acc.commonPrefixWith(path) }

  // The raw prefix might end in the middle of a name (e.g. "/tmp/dir/f1" vs "/tmp/dir/f2" share "/tmp/dir/f" but "f" is not
  // a directory).
  // We need to find the longest sequence of complete slash-delimited segments that are shared by ALL paths.
  val prefixWithSlash = "$rawPrefix/"
  // Example: "/tmp/dir/f1" and "/tmp/dir/f2" give rawPrefix "/tmp/dir/f". Neither path continues
  // that with a slash, so it is cut back to "/tmp/dir". For "/a/b" and "/a/b/c", rawPrefix "/a/b"
  // is kept. For "/x" and "/y" the cut leaves "", so the filesystem root is not returned for them.
  val commonPrefix = if (paths.all { it == rawPrefix || it.startsWith(prefixWithSlash) }) {
    // Every path equals rawPrefix or continues it with a slash, so rawPrefix ends on a full segment.
    rawPrefix.removeSuffix("/")
  } else {
    // rawPrefix cut off characters in the middle of a name, so truncate it at the last slash.
    rawPrefix.substringBeforeLast('/', "")
  }

  // A bare drive letter (e.g. "C:") is not treated as a common ancestor.
  val valid = commonPrefix.ifEmpty { return "" }.takeIf { !it.matches(Regex("^[a-zA-Z]:$")) }
  // Example: "C:/a" and "C:/b" reduce to "C:", so the result is "" and those paths are listed
  // flat.
  return valid ?: ""
}

private fun <T> formatGroupedResults(
  @Suppress("ktlint")
  groupedResults: Map<SemanticRoot, List<SearchResultGroup<T>>>
): String {
  return buildString {
    // Sections follow SemanticRoot declaration order, not the order in which roots were found.
    // Within a section groups sort by label, so the unlabelled group comes first.
    for (root in SemanticRoot.entries) {
      val groups = groupedResults[root] ?: continue
      if (groups.isNotEmpty()) {
        append("[${root.description}]").append('\n')
        for (group in groups.sortedBy { it.path }) {
          appendFormattedGroup(group.path, group.results)
        }
        append('\n')
      }
    }
  }.trim()
}

/**
 * Appends a formatted group of search results to the [StringBuilder].
 *
 * If [label] is empty, results are listed flat with two-space indentation per path and four-space indentation for content rows. If
 * [label] is not empty and there is only one result, it is appended inline to [label] (no newline) with two-space indentation for its
 * content rows. If [label] is not empty and there are multiple results, [label] is appended followed by a colon and a newline, then each
 * result is indented with two spaces and its content rows with four spaces.
 */
private fun <T> StringBuilder.appendFormattedGroup(
  label: String,
  resultsInGroup: List<SearchToolResult<T>>,
) {
  if (resultsInGroup.isEmpty()) return

  if (label.isEmpty()) {
    // Case 1: Flat list (no label inline, indented paths)
    for (result in resultsInGroup) {
      val sizeSuffix = result.fileSize?.let { " ($it)" } ?: ""
      append("  ${result.path}${sizeSuffix}")
      val indent = "    "
      val resultString = result.formatAllResults(indent)
      if (resultString.isBlank()) {
        append('\n')
      } else {
        append(":\n$resultString")
      }
    }
  } else if (resultsInGroup.size == 1) {
    // Case 2: Single result (inline label)
    val singleResult = resultsInGroup.single()
    val sizeSuffix = singleResult.fileSize?.let { " ($it)" } ?: ""
    append(label).append(sizeSuffix)
    val indent = "  "
    val resultString = singleResult.formatAllResults(indent)
    if (resultString.isBlank()) {
      append('\n')
    } else {
      append(":\n$resultString")
    }
  } else {
    // Case 3: Multiple results with common ancestor (label at top, indented matching results)
    append(label).append(':').append('\n')
    for (result in resultsInGroup) {
      val resultPath = result.path
      val sizeSuffix = result.fileSize?.let { " ($it)" } ?: ""
      append("  ${resultPath}${sizeSuffix}")
      val indent = "    "
      val resultString = result.formatAllResults(indent)
      if (resultString.isBlank()) {
        append('\n')
      } else {
        append(":\n$resultString")
      }
    }
  }
}

/**
 * Formats a file size in bytes to a human-readable string using binary units (base 1024).
 *
 * Examples:
 * - 0 B -> "0B"
 * - 515 B -> "515B"
 * - 1024 B -> "1KB"
 * - 9377 B -> "9.2KB"
 * - 102400 B -> "100KB"
 * - 1199333 B -> "1.1MB"
 * - 123456789 B -> "118MB"
 */
internal fun formatFileSize(bytes: Long): String {
  // Negative sizes are shown as "0B".
  if (bytes < 0) return "0B"
  if (bytes < 1024) return "${bytes}B"
  // exp is the base-1024 magnitude. 9377 bytes gives about 1.32, so exp is 1 and value is 9.16,
  // printed "9.2KB". Long.MAX_VALUE reaches exp 6, which falls to "EB".
  val exp = (Math.log(bytes.toDouble()) / Math.log(1024.0)).toInt()
  val prefix =
    when (exp) {
      1 -> "KB"
      2 -> "MB"
      3 -> "GB"
      4 -> "TB"
      5 -> "PB"
      else -> "EB"
    }
  val value = bytes / Math.pow(1024.0, exp.toDouble())
  // From 100 upward the value is rounded to a whole number: 123456789 bytes is about 117.7 MB,
  // printed "118MB". 1048575 bytes gives exp 1 and about 1024.0, printed "1024KB" rather than
  // "1MB".
  return if (value >= 100) {
    "${value.roundToInt()}$prefix"
  } else {
    // Locale.US fixes "." as the decimal separator, which the ".0" check below depends on. "1.0"
    // becomes "1KB".
    val formatted = String.format(Locale.US, "%.1f", value)
    // Remove unnecessary one decimal zero suffix if present
    if (formatted.endsWith(".0")) {
      "${formatted.substringBeforeLast(".0")}$prefix"
    } else {
      "$formatted$prefix"
    }
  }
}

internal fun getFormattedFileSize(virtualFile: VirtualFile?): String? =
  if (virtualFile != null && !virtualFile.isDirectory) {
    formatFileSize(virtualFile.length)
  } else {
    null
  }

/**
 * Retrieves the formatted file size for a given absolute path.
 * Returns null if the file does not exist, is a directory, or the path cannot be resolved.
 */
internal fun getFormattedFileSize(path: String): String? = getFormattedFileSize(findVirtualFile(path))

@JvmName("formattedFileSizeOfPath")
internal fun String.getFormattedFileSize(): String? = getFormattedFileSize(this)

internal val String.formattedFileSize: String?
  @JvmName("formattedFileSizeProperty") get() = getFormattedFileSize(this)

@JvmName("formattedFileSizeOfFile")
internal fun VirtualFile.getFormattedFileSize(): String? = getFormattedFileSize(this)

@JvmName("formattedFileSizeOfNioPath")
internal fun Path.getFormattedFileSize(): String? = getFormattedFileSize(this)

/**
 * Retrieves the formatted file size for a given NIO Path.
 * Returns null if the file does not exist or is a directory.
 */
internal fun getFormattedFileSize(path: Path): String? {
  val file = path.toFile()
  // This reads java.io.File directly rather than the VFS, so the size comes from disk.
  return if (file.exists() && !file.isDirectory) {
    formatFileSize(file.length())
  } else {
    null
  }
}

internal fun createMonitorJob(scope: CoroutineScope, action: suspend () -> Unit): Job? =
  if (StudioBotFlags.getInstance().isToolTimeoutMonitorEnabled) {
    // The first action runs 30 seconds after launch, then again every 30 seconds plus the time the
    // action takes. The loop ends only when the job or its scope is cancelled. When the flag is
    // off, no job is launched and null is returned.
    scope.launch {
      while (true) {
        delay(30.toDuration(DurationUnit.SECONDS))
        action()
      }
    }
  } else null
