/*
 * Carries a find_declaration call for the timeline: its arguments, the results shown and the total
 * found, which defaults to the number shown. The symbol is the only search term.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FindDeclarationPayload")
data class FindDeclarationPayload(
  override val args: FindDeclarationArgs,
  val results: List<SearchResult> = emptyList(),
  val totalResults: Int = results.size,
) : SearchToolCallPayload<FindDeclarationArgs> {
  override val searchResults: List<SearchResult>
    get() = results

  override val totalResultsCount: Int
    get() = totalResults

  override val terms: List<String>
    get() = listOf(args.symbol)
}
