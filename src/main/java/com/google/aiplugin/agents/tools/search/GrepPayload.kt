/*
 * Carries a grep call for the timeline: its arguments, the results shown and the total found. The
 * pattern is the search term.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("GrepPayload")
data class GrepPayload(
  override val args: GrepToolArgs,
  override val searchResults: List<SearchResult> = emptyList(),
  val total: Int = searchResults.size,
) : SearchToolCallPayload<GrepToolArgs> {
  override val totalResultsCount: Int
    get() = total

  override val terms: List<String>
    get() = listOf(args.pattern)
}
