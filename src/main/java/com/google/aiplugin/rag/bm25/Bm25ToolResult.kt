/*
 * A code_search hit that formats its snippets as indented lines.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchToolResult

/** A file found by code_search with its snippet. */
class Bm25ToolResult(
  override var path: String,
  override val results: List<ResultInPath>,
  override val fileSize: String?,
) : SearchToolResult<Bm25ToolResult.ResultInPath> {
  data class ResultInPath(val text: String)

  /**
   * Blank snippets are dropped; each remaining one becomes the indentation, its text and a
   * newline.
   */
  override fun formatAllResults(indentation: String): String =
    results.filter { it.text.isNotBlank() }.joinToString("") { "$indentation${it.text}\n" }
}
