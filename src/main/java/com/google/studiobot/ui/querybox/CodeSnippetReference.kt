/*
 * Turns a 0-based line range of a file into the 1-based labels and prompt text a query shows and
 * sends.
 */
package com.google.studiobot.ui.querybox

/** An @-reference to lines [startLine]..[endLine] (0-based) of the file at [path]. */
data class CodeSnippetReference(val path: String, val startLine: Int, val endLine: Int = startLine) : QueryReference {
  override val shortName: String
    get() = "${path.substringAfterLast('/')}:${startLine + 1}" + if (endLine > startLine) "-${endLine + 1}" else ""

  override val detailedName: String
    get() = "$path:${startLine + 1}"

  override val promptString: String
    get() = "$path (lines ${startLine + 1}-${endLine + 1})"

  override val category: QueryReference.Category
    get() = QueryReference.Category.CODE_SNIPPET
}
