package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownProcessorExtension
import org.jetbrains.jewel.markdown.processing.MarkdownParser

private val INLINE_CODE = Regex("""(?<!\[)`([^`\n]+)`(?!\])""")
private val MARKDOWN_LINK = Regex("""(?<!!)\[([^\]\n]*)\]\(([^)\s]+)\)""")

/** Link schemes that the chat itself makes (files of the project, symbols), kept when model links are stripped. */
private val OWN_LINK_SCHEMES = listOf("file:", "symbol:")

/**
 * [raw] with the inline-code mentions of project files turned into links to those files. Text inside code
 * fences is left alone.
 */
fun linkifyMarkdown(raw: String, project: Project?, pathTracker: PathTrackerV1): String {
  var inFence = false
  return raw.split('\n').joinToString("\n") { line ->
    if (line.trimStart().startsWith("```")) {
      inFence = !inFence
      line
    } else if (inFence) {
      line
    } else {
      INLINE_CODE.replace(line) { match ->
        val file = pathTracker.resolve(project, match.groupValues[1])
        if (file != null) "[`${match.groupValues[1]}`](${file.toUri()})" else match.value
      }
    }
  }
}

/** Joins two pieces of streamed Markdown and links file mentions of the whole. */
fun linkifyMarkdown(prev: String, next: String, project: Project?, pathTracker: PathTrackerV1): String =
  linkifyMarkdown(prev + next, project, pathTracker)

/**
 * The Markdown parser of the chat. When [shouldStripLinks] says so, links that the model wrote are reduced to
 * their text before parsing; the chat's own links to files and symbols stay.
 */
fun createMarkdownParser(
  shouldStripLinks: () -> Boolean,
  @Suppress("UNUSED_PARAMETER") processors: List<MarkdownProcessorExtension>,
): MarkdownParser =
  object : MarkdownParser() {
    override fun parse(markdown: String): List<MarkdownBlock> {
      val text =
        if (!shouldStripLinks()) markdown
        else
          MARKDOWN_LINK.replace(markdown) { match ->
            if (OWN_LINK_SCHEMES.any { match.groupValues[2].startsWith(it) }) match.value else match.groupValues[1]
          }
      return super.parse(text)
    }
  }

/** The fence that opens [chunk]'s code in the unified Markdown of a response. */
fun codeBlockStartMarkdown(chunk: ComposeChunk.Code): String {
  val language = chunk.code.language?.let { markdownLanguageName(it) }.orEmpty()
  return "\n```$language\n"
}

/** The fence that closes the open code block at the end of [rawMarkdown]. */
fun codeBlockEndMarkdown(rawMarkdown: String): String = if (rawMarkdown.endsWith("\n")) "```\n" else "\n```\n"

/** The name of the file a unified diff changes, from its `+++`/`---` header; null without a header. */
fun String.extractFilenameFromDiff(): String? =
  lineSequence()
    .firstNotNullOfOrNull { line ->
      when {
        line.startsWith("+++ ") -> line.removePrefix("+++ ").trim().takeUnless { it == "/dev/null" }
        line.startsWith("--- ") -> line.removePrefix("--- ").trim().takeUnless { it == "/dev/null" }
        else -> null
      }
    }
    ?.removePrefix("a/")
    ?.removePrefix("b/")
    ?.substringAfterLast('/')
