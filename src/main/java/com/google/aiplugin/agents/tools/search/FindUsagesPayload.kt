/*
 * Carries a find_usages call for the timeline: its arguments, the results shown and the total
 * found, which defaults to the number shown. The symbol is the search term.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FindUsagesPayload")
data class FindUsagesPayload(
  override val args: FindUsagesArgs,
  val results: List<SearchResult> = emptyList(),
  val totalResultsFound: Int = results.size,
) : SearchToolCallPayload<FindUsagesArgs> {
  override val searchResults: List<SearchResult>
    get() = results

  override val totalResultsCount: Int
    get() = totalResultsFound

  override val terms: List<String>
    get() = listOf(args.symbol)
}
