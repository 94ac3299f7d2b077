package com.google.aiplugin.agents.tools.search

/** A found file, listed by path and size. */
class FindFileResult(override var path: String, override val fileSize: String? = null) : SearchToolResult<Nothing> {
  override val results: List<Nothing>
    get() = emptyList()

  override fun formatAllResults(indentation: String): String = ""
}
