package com.google.aiplugin.agents.tools.search

/** The declarations found in one file. */
class FindDeclarationToolResult(
  override var path: String,
  override val results: List<ResultInPath>,
  override val fileSize: String? = null,
) : SearchToolResult<FindDeclarationToolResult.ResultInPath> {
  data class ResultInPath(val line: Int?, val fullyQualifiedName: String, val text: String, val type: String?)

  /** Per declaration: `fqName (type) line N:` and its text, indented. */
  override fun formatAllResults(indentation: String): String =
    results.joinToString("") { r ->
      val type = r.type?.let { " ($it)" }.orEmpty()
      val line = r.line?.let { " line $it" }.orEmpty()
      "$indentation${r.fullyQualifiedName}$type$line:\n" + r.text.lines().joinToString("") { "$indentation  $it\n" }
    }
}
