/*
 * Carries a find_files call for the timeline: its arguments, the results, the total found and
 * whether the plain name search found any. The query is the only search term.
 */
package com.google.aiplugin.agents.tools.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FindFilesPayload")
data class FindFilesPayload(
  override val args: FindFilesArgs,
  override val searchResults: List<SearchResult> = emptyList(),
  val totalResults: Int = searchResults.size,
  /** Whether the plain name search found any of the results. */
  val usedFallback: Boolean = false,
) : SearchToolCallPayload<FindFilesArgs> {
  /**
   * Lets callers give the results and the total while leaving usedFallback false.
   */
  constructor(args: FindFilesArgs, results: List<SearchResult>, totalFound: Int) : this(args, results, totalFound, false)

  override val totalResultsCount: Int
    get() = totalResults

  override val terms: List<String>
    get() = listOf(args.query)
}
