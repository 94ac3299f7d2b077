/*
 * A serializable record of one code_search call: its arguments, the results it carries and their
 * total.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SearchCodebasePayload")
data class SearchCodebasePayload(
  override val args: Bm25SearchTool.Args,
  override val searchResults: List<SearchResult> = emptyList(),
  val totalResults: Int = searchResults.size,
) : SearchToolCallPayload<Bm25SearchTool.Args> {
  /**
   * Defaults to the number of results carried, but can be set higher to report more results than
   * the list holds.
   */
  override val totalResultsCount: Int
    get() = totalResults

  override val terms: List<String>
    get() = args.terms
}
