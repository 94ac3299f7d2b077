/*
 * Serializable search hit with absolute and project-relative paths; line defaults to -1 and
 * preview to an empty string.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
  val isDirectory: Boolean = false,
  val absoluteFilePath: String,
  val projectRelativeFilePath: String,
  val line: Int = -1,
  val preview: String = "",
  val isExact: Boolean = true,
)
