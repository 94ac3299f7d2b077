/*
 * Shared shape of search tool output: a covariant results list, a mutable path, and a file size
 * that defaults to null.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.Serializable

interface SearchToolResult<out T> {
  fun formatAllResults(indentation: String): String
  @Serializable
  val results: List<T>
  val fileSize: String?
    get() = null
  var path: String
}
