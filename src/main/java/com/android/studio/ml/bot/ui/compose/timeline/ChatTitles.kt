package com.android.studio.ml.bot.ui.compose.timeline

private const val MAX_TITLE_LENGTH = 60

/** The title of a chat, from its first query: the first line, cut to a short length at a word. */
fun extractTitle(text: String): String {
  val line = text.trim().lineSequence().firstOrNull().orEmpty().trim()
  if (line.length <= MAX_TITLE_LENGTH) return line
  val cut = line.substring(0, MAX_TITLE_LENGTH)
  return cut.substringBeforeLast(' ', cut).trimEnd() + "…"
}
