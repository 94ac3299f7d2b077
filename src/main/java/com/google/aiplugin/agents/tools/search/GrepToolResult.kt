package com.google.aiplugin.agents.tools.search

/** The grep matches in one file. */
class GrepToolResult(
  override var path: String,
  override val results: List<ResultInPath>,
  val formattedFileSize: String?,
) : SearchToolResult<GrepToolResult.ResultInPath> {
  data class ResultInPath(val text: String, val line: Int)

  override val fileSize: String?
    get() = formattedFileSize

  /** One match a line: `line: text`, or the text alone for a match without a line (-1). */
  override fun formatAllResults(indentation: String): String =
    results.joinToString("") { r -> if (r.line < 0) "$indentation${r.text}\n" else "$indentation${r.line}: ${r.text}\n" }
}
