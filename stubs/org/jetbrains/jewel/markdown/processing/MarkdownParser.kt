// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its Markdown parser (a plain CommonMark subset: headings, paragraphs, fenced and indented code,
// block quotes, lists, thematic breaks, HTML blocks; inline code, emphasis, strong emphasis, links and autolinks).
package org.jetbrains.jewel.markdown.processing

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock

open class MarkdownParser {
  open fun parse(markdown: String): List<MarkdownBlock> = parseBlocks(markdown.replace("\r\n", "\n").split('\n'))

  private fun parseBlocks(lines: List<String>): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    var i = 0
    val paragraph = mutableListOf<String>()
    fun flush() {
      if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(parseInlines(paragraph.joinToString("\n")))
      paragraph.clear()
    }
    while (i < lines.size) {
      val line = lines[i]
      val trimmed = line.trimStart()
      // A tab counts as one column here, so a tab-indented line is not code, while CommonMark
      // expands tabs to stops of four.
      val indent = line.length - trimmed.length
      val fence = FENCE.matchEntire(line)
      when {
        trimmed.isEmpty() -> { flush(); i++ }
        fence != null -> {
          flush()
          val marker = fence.groupValues[2]
          val info = fence.groupValues[3].trim()
          val body = mutableListOf<String>()
          i++
          while (i < lines.size && !lines[i].trimStart().let { it.startsWith(marker) && it.trim().all { c -> c == marker[0] } }) {
            body += lines[i].removePrefix(fence.groupValues[1])
            i++
          }
          i++ // closing fence (or end of text: an open fence runs to the end)
          val language = info.substringBefore(' ')
          blocks += MarkdownBlock.CodeBlock.FencedCodeBlock(body.joinToString("\n"), language.takeIf { it.isNotEmpty() }?.let { MimeType(it) })
        }
        indent >= 4 && paragraph.isEmpty() -> {
          val body = mutableListOf<String>()
          while (i < lines.size && (lines[i].isBlank() || lines[i].length - lines[i].trimStart().length >= 4)) {
            body += lines[i].drop(4)
            i++
          }
          blocks += MarkdownBlock.CodeBlock.IndentedCodeBlock(body.joinToString("\n").trimEnd('\n'))
        }
        HEADING.matches(trimmed) -> {
          flush()
          val m = HEADING.matchEntire(trimmed)!!
          // Drops every trailing #, even one joined to the text, so # a# gives the heading a where
          // CommonMark gives a#.
          blocks += MarkdownBlock.Heading(parseInlines(m.groupValues[2].trim().trimEnd('#').trim()), m.groupValues[1].length)
          i++
        }
        // A --- line under paragraph text gives a break here; CommonMark makes that text a level-2
        // heading.
        THEMATIC_BREAK.matches(trimmed) -> { flush(); blocks += MarkdownBlock.ThematicBreak; i++ }
        trimmed.startsWith(">") -> {
          flush()
          val body = mutableListOf<String>()
          // A line without > ends the quote, whereas CommonMark carries a quoted paragraph on over
          // such a lazy continuation line.
          while (i < lines.size && lines[i].trimStart().startsWith(">")) {
            body += lines[i].trimStart().removePrefix(">").removePrefix(" ")
            i++
          }
          blocks += MarkdownBlock.BlockQuote(parseBlocks(body))
        }
        LIST_ITEM.matches(line) && (paragraph.isEmpty() || indent < 4) -> {
          flush()
          val first = LIST_ITEM.matchEntire(line)!!
          val ordered = first.groupValues[2].first().isDigit()
          val items = mutableListOf<MarkdownBlock.ListItem>()
          while (i < lines.size) {
            val m = LIST_ITEM.matchEntire(lines[i]) ?: break
            if (m.groupValues[2].first().isDigit() != ordered) break
            val contentIndent = m.groupValues[1].length + m.groupValues[2].length + m.groupValues[3].length
            val body = mutableListOf(m.groupValues[4])
            i++
            while (i < lines.size) {
              val next = lines[i]
              val nextIndent = next.length - next.trimStart().length
              if (next.isBlank()) {
                val following = lines.getOrNull(i + 1)
                if (following != null && following.isNotBlank() && following.length - following.trimStart().length >= contentIndent) {
                  body += ""
                  i++
                  continue
                }
                break
              }
              if (LIST_ITEM.matches(next) && nextIndent < contentIndent) break
              if (nextIndent < contentIndent && (HEADING.matches(next.trimStart()) || FENCE.matches(next) || THEMATIC_BREAK.matches(next.trimStart()))) break
              body += if (nextIndent >= contentIndent) next.drop(contentIndent) else next.trimStart()
              i++
            }
            items += MarkdownBlock.ListItem(parseBlocks(body))
            if (i < lines.size && lines[i].isBlank() && lines.getOrNull(i + 1)?.let { LIST_ITEM.matches(it) } == true) i++
          }
          blocks +=
            if (ordered) MarkdownBlock.ListBlock.OrderedList(items, first.groupValues[2].dropLast(1).toIntOrNull() ?: 1)
            else MarkdownBlock.ListBlock.UnorderedList(items, first.groupValues[2])
        }
        trimmed.startsWith("<") && HTML_BLOCK.containsMatchIn(trimmed) && paragraph.isEmpty() -> {
          val body = mutableListOf<String>()
          while (i < lines.size && lines[i].isNotBlank()) { body += lines[i]; i++ }
          blocks += MarkdownBlock.HtmlBlock(body.joinToString("\n"))
        }
        else -> { paragraph += trimmed; i++ }
      }
    }
    flush()
    return blocks
  }

  /** Parses inline Markdown: code spans, emphasis, links, autolinks and line breaks. */
  open fun parseInlines(text: String): List<InlineMarkdown> {
    val out = mutableListOf<InlineMarkdown>()
    val plain = StringBuilder()
    fun flushText() {
      if (plain.isNotEmpty()) out += InlineMarkdown.Text(plain.toString())
      plain.clear()
    }
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        // Only backslash escapes are decoded; entity references such as &amp; stay as written,
        // whereas CommonMark decodes them.
        c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE -> { plain.append(text[i + 1]); i += 2 }
        c == '\n' -> {
          val hard = plain.endsWith("  ") || plain.endsWith("\\")
          if (hard) plain.setLength(plain.trimEnd(' ', '\\').length)
          flushText()
          out += if (hard) InlineMarkdown.HardLineBreak else InlineMarkdown.SoftLineBreak
          i++
        }
        c == '`' -> {
          val ticks = text.drop(i).takeWhile { it == '`' }.length
          val close = text.indexOf("`".repeat(ticks), i + ticks)
          if (close < 0) { plain.append("`".repeat(ticks)); i += ticks }
          else {
            flushText()
            out += InlineMarkdown.Code(text.substring(i + ticks, close).let { if (it.length > 2 && it.startsWith(' ') && it.endsWith(' ')) it.substring(1, it.length - 1) else it })
            i = close + ticks
          }
        }
        (c == '*' || c == '_') -> {
          val double = text.startsWith("$c$c", i)
          val marker = if (double) "$c$c" else "$c"
          // Closes at the next same marker without CommonMark's delimiter rules, so *a **b** c*
          // keeps both single stars as text.
          val close = text.indexOf(marker, i + marker.length)
          val inner = if (close > i + marker.length) text.substring(i + marker.length, close) else null
          if (inner == null || inner.first().isWhitespace() || inner.last().isWhitespace() ||
            (c == '_' && i > 0 && text[i - 1].isLetterOrDigit())) {
            plain.append(marker); i += marker.length
          } else {
            flushText()
            val children = parseInlines(inner)
            out += if (double) InlineMarkdown.StrongEmphasis(children) else InlineMarkdown.Emphasis(children)
            i = close + marker.length
          }
        }
        c == '[' -> {
          // Only inline links are read; reference links such as [a][b] stay plain text, unlike
          // CommonMark.
          val link = LINK.matchAt(text, i)
          if (link == null) { plain.append(c); i++ }
          else {
            flushText()
            val title = link.groupValues[3].takeIf { it.isNotEmpty() }
            out += InlineMarkdown.Link(link.groupValues[2].trim().removeSurrounding("<", ">"), title, parseInlines(link.groupValues[1]))
            i += link.value.length
          }
        }
        c == '<' -> {
          val auto = AUTOLINK.matchAt(text, i)
          if (auto == null) { plain.append(c); i++ }
          else {
            flushText()
            val url = auto.groupValues[1]
            out += InlineMarkdown.Link(if ('@' in url && ':' !in url) "mailto:$url" else url, null, listOf(InlineMarkdown.Text(url)))
            i += auto.value.length
          }
        }
        else -> { plain.append(c); i++ }
      }
    }
    flushText()
    return out
  }

  private companion object {
    val FENCE = Regex("^( {0,3})(`{3,}|~{3,})(.*)$")
    val HEADING = Regex("^(#{1,6})(?:[ \\t]+(.*))?$")
    val THEMATIC_BREAK = Regex("^((\\*[ \\t]*){3,}|(-[ \\t]*){3,}|(_[ \\t]*){3,})$")
    val LIST_ITEM = Regex("^( {0,3})([-*+]|\\d{1,9}[.)])( +|$)(.*)$")
    val HTML_BLOCK = Regex("^</?[a-zA-Z][a-zA-Z0-9-]*[\\s/>]|^<!--")
    val LINK = Regex("\\[([^\\]]*)]\\(\\s*(<[^>]*>|[^\\s)]*)(?:\\s+\"([^\"]*)\")?\\s*\\)")
    val AUTOLINK = Regex("<([a-zA-Z][a-zA-Z0-9+.-]{1,31}:[^\\s<>]*|[^\\s<>@]+@[^\\s<>@]+)>")
    const val ESCAPABLE = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
  }
}
