package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.agents.tools.search.SearchToolCallPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CheckTodosAndFixmesPayload")
data class CheckTodosAndFixmesPayload(
  override val args: CheckTodosAndFixmesArgs,
  val results: List<SearchResult> = emptyList(),
  val resultCount: Int = results.size,
) : SearchToolCallPayload<CheckTodosAndFixmesArgs> {
  override val searchResults: List<SearchResult>
    get() = results

  override val totalResultsCount: Int
    get() = resultCount

  /**
   * Always the two fixed search words, whatever the arguments are.
   */
  override val terms: List<String>
    get() = listOf("TODO", "FIXME")
}
