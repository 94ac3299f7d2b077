package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchToolResult

/** The TODO/FIXME lines of one file. */
class CheckTodosAndFixmesResult(
  override var path: String,
  override val results: List<ResultInPath>,
  val sizeFormatted: String?,
) : SearchToolResult<CheckTodosAndFixmesResult.ResultInPath> {
  data class ResultInPath(val text: String, val line: Int)

  override val fileSize: String?
    get() = sizeFormatted

  override fun formatAllResults(indentation: String): String =
    results.joinToString("") { "$indentation${it.line}: ${it.text}\n" }
}
