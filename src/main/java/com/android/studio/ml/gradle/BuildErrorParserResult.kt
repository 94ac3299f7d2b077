/*
 * Groups parsed build issues by file path and turns them into counts, lookups and a Markdown
 * summary. Every query walks fileToErrors in the map's own order, so the "first" error or file is
 * whichever entry comes first there. Most queries take includeWarnings; when it is false, only
 * issues whose isError() is true are kept.
 */
package com.android.studio.ml.gradle

import com.intellij.build.events.MessageEvent
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.firstOrNull
import java.io.File
import org.intellij.lang.annotations.Language

/**
 * successful is stored as given and is never checked against the error counts.
 */
class BuildErrorParserResult(
    val successful: Boolean,
    val fileToErrors: Map<String, List<BuildError>>,
    /**
     * List of related files, e.g. matching local build configuration files.
     */
    val relatedFiles: List<File> = emptyList()
) {
    /**
     * Counts issues of exactly one severity across all files; e.g. [ERROR, WARNING] and [ERROR]
     * give 2 for ERROR and 1 for WARNING.
     */
    private fun count(severity: MessageEvent.Kind): Int =
        fileToErrors.values.sumOf { it.count { issue -> issue.severity == severity } }

    /**
     * Every path key counts, including files that hold only warnings.
     */
    fun fileCount(): Int = fileToErrors.keys.size
    fun errorCount(): Int = count(MessageEvent.Kind.ERROR)
    fun warningCount(): Int = count(MessageEvent.Kind.WARNING)

    fun getFiles(includeWarnings: Boolean = false): List<File> {
        return if (includeWarnings) {
            fileToErrors.keys.map { File(it) }
        } else {
            // Keeps a path only if at least one of its issues passes isError(), so warning-only
            // files drop out.
            fileToErrors
                .filter { (_, issue) -> issue.any { it.isError() } }
                .map { File(it.key) }
        }
    }

    fun getFirstError(includeWarnings: Boolean = false): BuildError? {
        if (includeWarnings) {
            // The first issue of the first map entry is returned, whatever its severity.
            return fileToErrors.firstOrNull()?.value?.firstOrNull()
        } else {
            for ((_, issues) in fileToErrors) {
                for (issue in issues) {
                    if (issue.isError()) {
                        return issue
                    }
                }
            }
        }

        return null
    }

    fun getFirstErrorFile(includeWarnings: Boolean = false): Pair<VirtualFile, List<BuildError>>? {
        for ((_, errors) in fileToErrors) {
            if (includeWarnings || errors.any { it.isError() }) {
                // The virtual file comes from the list's first issue; if it is null, the whole
                // entry is skipped and the search moves on.
                val file = errors.first().virtualFile
                if (file != null) {
                    val errorList = if (includeWarnings) {
                        errors
                    } else {
                        errors.filter { it.isError() }
                    }
                    return file to errorList
                }
            }
        }

        return null
    }

    @Language("Markdown")
    fun describe(): String = describe(
        includeWarnings = true,
        includeColumn = false,
        includeSeverity = false
    )

    @Language("Markdown")
    fun describe(
        includeWarnings: Boolean,
        includeColumn: Boolean,
        includeSeverity: Boolean
    ): String {
        // With 2 files, 1 error and 3 warnings, the heading reads "2 files with 1 compilation
        // error and 3 warnings found:". Without warnings, that clause and the warning bullets are
        // dropped, but the file count still includes warning-only files.
        return buildString {
            val fileCount = fileCount()
            val errorCount = errorCount()
            val warningCount = warningCount()

            append(fileCount)
            append(" file")
            if (fileCount != 1) {
                append("s")
            }

            append(" with ")
            append(errorCount).append(" compilation error")
            if (errorCount != 1) {
                append("s")
            }

            if (includeWarnings && warningCount > 0) {
                append(" and ").append(warningCount).append(" warnings")
            }

            append(" found:")
            appendLine()

            append(
                fileToErrors.values.flatten()
                    .filter { includeWarnings || it.isError() }
                    .joinToString("\n") {
                        describeError(it, includeColumn, includeSeverity)
                    }
            )
        }
    }

    private fun describeError(
        buildError: BuildError,
        includeColumn: Boolean,
        includeSeverity: Boolean
    ) = buildString {
        // A bullet looks like "* app/Main.kt:12:5: Error: message"; the line, column and severity
        // parts appear only when present and requested.
        append("* ")
        append(buildError.filename)
        if (buildError.line != null) {
            append(":").append(buildError.line)
        }
        if (includeColumn && buildError.column != null) {
            append(":").append(buildError.column)
        }

        append(": ")
        if (includeSeverity) {
            append(
                when (buildError.severity) {
                    MessageEvent.Kind.ERROR -> "Error"
                    MessageEvent.Kind.WARNING -> "Warning"
                    // Any kind other than ERROR or WARNING is shown as "Info".
                    MessageEvent.Kind.INFO,
                    MessageEvent.Kind.STATISTICS,
                    MessageEvent.Kind.SIMPLE -> "Info"
                }
            )
            append(": ")
        }
        // Compact the message: join lines and collapse runs of whitespace
        append(buildError.message.replace("\n", " ").replace("\\s\\s+".toRegex(), " "))
    }

    override fun toString(): String = describe()
}
