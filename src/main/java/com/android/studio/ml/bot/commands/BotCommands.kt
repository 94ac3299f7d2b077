/*
 * Provides helpers for chat-bot commands: choosing a writable output file, listing tools as
 * Markdown with regex matches in bold, parsing the arguments that control that listing, and
 * building an IDE data context. parseToolOutputOptions turns command arguments into the options
 * object that describeTools reads. describeTools sends each text piece through
 * appendWithHighlights.
 */
package com.android.studio.ml.bot.commands

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.extension

/**
 * A relative or null path is placed under the user's Desktop. If neither the path nor its parent
 * is writable, only the file name is kept and moved to the temp directory. The extension is
 * concatenated as given, so it must include its dot.
 */
fun getOutputFile(userPath: String?, defaultNamePrefix: String, extension: String): Path {
    var outPath = Paths.get(userPath ?: "")
    if (!outPath.isAbsolute) {
        outPath = Paths.get(System.getProperty("user.home"), "Desktop", outPath.toString())
    }
    if (!Files.isWritable(outPath)) {
        val dir = outPath.parent
        if (!Files.isWritable(dir)) {
            val fallback = System.getProperty("java.io.tmpdir")
            File(fallback).mkdirs()
            outPath = Paths.get(fallback, outPath.fileName.toString())
        }
    }
    if (Files.isDirectory(outPath)) {
        var candidate = outPath.resolve(defaultNamePrefix + extension)
        // With prefix "dump" and ".txt", this tries dump.txt, then dump1.txt up to dump99.txt. If
        // all of them exist, dump99.txt is returned anyway.
        for (n in 1..99) {
            if (Files.notExists(candidate)) break
            candidate = outPath.resolve("$defaultNamePrefix$n$extension")
        }
        outPath = candidate
    } else if (outPath.extension.isBlank()) {
        // For example, Desktop/report with ".md" becomes Desktop/report.md.
        return Paths.get("$outPath$extension")
    }
    return outPath
}

/**
 * Appends s with each filter match wrapped in ** bold, keeping backtick code spans balanced around
 * the bold text.
 */
fun StringBuilder.appendWithHighlights(
    filters: List<Regex>,
    s: String,
) {
    if (filters.isEmpty()) {
        append(s)
        return
    }

    // All matches of every filter are collected and sorted by start, so the merge below can scan
    // them in one pass.
    val matchRanges = filters
        .flatMap { it.findAll(s).toList() }
        .toSet()
        .sortedBy { it.range.first }

    if (matchRanges.isEmpty()) {
        append(s)
        return
    }

    // Merge overlapping match ranges
    val mergedRanges = mutableListOf<IntRange>()
    if (matchRanges.isNotEmpty()) {
        var current = matchRanges[0].range
        for (i in 1 until matchRanges.size) {
            val next = matchRanges[i].range
            // Ranges 2..4 and 5..7 touch, so they merge into 2..7 and are bolded as one piece.
            if (next.first <= current.last + 1) { // Overlap or adjacent
                current = current.first..maxOf(current.last, next.last)
            } else {
                mergedRanges.add(current)
                current = next
            }
        }
        mergedRanges.add(current)
    }

    var lastMatchEnd = 0
    var inCodeblock = false

    for (range in mergedRanges) {
        var i = lastMatchEnd
        while (i < range.first) {
            val c = s[i++]
            // A backslash is copied together with the next character, so an escaped backtick does
            // not toggle the code-span state.
            if (c == '\\' && i < range.first) {
                append("\\")
                append(s[i++])
                continue
            }
            if (c == '`') {
                inCodeblock = !inCodeblock
            }
            append(c)
        }

        // If match starts "inside" the codeblock, terminate to not get an unwanted complete
        // codeblock over the range, but rather start and end codeblock over the match
        val startsInCodeblock = inCodeblock
        // Bold does not render inside a code span, so the span is closed first. If the span has
        // just opened, its backtick is dropped instead of leaving an empty span.
        if (startsInCodeblock) {
            if (endsWith("`")) {
                setLength(length - 1)
            } else {
                append("`")
            }
        }

        append("**")
        append(s, range.first, range.last + 1)
        append("**")

        // If match begun "inside" code block, restart it
        if (startsInCodeblock) {
            // If match ended at end of code block, don't restart it
            if (range.last + 1 < s.length && s[range.last + 1] == '`') {
                // The match ends right at the span's closing backtick, so that backtick is skipped
                // and the span stays closed.
                lastMatchEnd = range.last + 2
                inCodeblock = false
                continue
            }
            // Reopens the code span that was closed before the bold text.
            append("`")
        }
        lastMatchEnd = range.last + 1
    }

    // The tail after the last match is copied without tracking backticks, since no further bold is
    // inserted.
    if (lastMatchEnd < s.length) {
        append(s, lastMatchEnd, s.length)
    }
}

private fun StringBuilder.describeToolsAppend(options: ToolOutputOptions, s: String) {
    appendWithHighlights(options.filters, s)
}

fun StringBuilder.describeTools(
    namesAndDescriptions: List<Pair<String, String?>>,
    options: ToolOutputOptions,
    indent: String = "",
) {
    for ((name, description) in namesAndDescriptions) {
        // Uses name-only bullets when descriptions are turned off, or when a tool has none in
        // summary mode.
        if (options.noDescriptions || description == null && !options.fullDescriptions) {
            describeToolsAppend(options, "$indent* `$name`\n")
            continue
        }
        // Full mode gives each tool a heading plus its whole trimmed description, and ignores
        // indent.
        if (options.fullDescriptions) {
            describeToolsAppend(options, "### `$name`\n")
            if (description != null) {
                describeToolsAppend(options, description.trimIndent())
                append("\n")
            }
            append("\n")
            continue
        }
        // Reaching here means description is non-null. "Reads a file. Returns text" shortens to
        // "Reads a file".
        val descriptionText = description!!.substringBefore(".").substringBefore("\n")
        describeToolsAppend(options, "$indent* `$name`: ")
        describeToolsAppend(options, descriptionText)
        append("\n")
    }
}

/**
 * Keywords are recognised only before the first filter; later words, and "schema" when
 * unsupported, become case-insensitive filters. An invalid pattern such as "foo(" is escaped and
 * matched literally.
 */
fun parseToolOutputOptions(arguments: List<String>, supportSchema: Boolean = false): ToolOutputOptions {
    var fullDescriptions = false
    var noDescriptions = false
    var includeSchema = false
    val filters = mutableListOf<Regex>()
    for (arg in arguments) {
        if (filters.isEmpty()) {
            when (arg) {
                "desc", "descriptions" -> {
                    fullDescriptions = true
                    continue
                }
                "nodescriptions", "nodesc" -> {
                    noDescriptions = true
                    continue
                }
                "schema" -> {
                    if (supportSchema) {
                        includeSchema = true
                        continue
                    }
                }
            }
        }
        val regex = try {
            Regex(arg, RegexOption.IGNORE_CASE)
        } catch (_: Throwable) {
            Regex(Regex.escape(arg), RegexOption.IGNORE_CASE)
        }
        filters.add(regex)
    }
    return ToolOutputOptions(
        fullDescriptions = fullDescriptions,
        noDescriptions = noDescriptions,
        includeSchema = includeSchema,
        filters = filters,
    )
}

object BotCommands {
  /** The pieces of the code-assist chat's answers as they streamed in. */
  val lastResponse = mutableListOf<Any>()

  /** The data of an action event in [editor]: the project, the editor, its file and file editor. */
  fun createDataContext(project: Project, editor: Editor, fileEditor: FileEditor?): DataContext = DataContext { dataId ->
    when (dataId) {
      // Keys are matched by their name strings; any other id yields null.
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
      PlatformCoreDataKeys.FILE_EDITOR.name -> fileEditor
      else -> null
    }
  }
}
