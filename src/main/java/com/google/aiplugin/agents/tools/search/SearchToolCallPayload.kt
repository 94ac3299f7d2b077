package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/** The payload of a search tool call: the results shown in the timeline. */
interface SearchToolCallPayload<T> : ToolCallPayload<T> {
  val searchResults: List<SearchResult>

  /** How many results the search found, also those not shown. */
  val totalResultsCount: Int

  val hasExactMatches: Boolean
    get() = searchResults.any { it.isExact }

  /** The searched terms, for highlighting. */
  val terms: List<String>

  override val runningDisplayText: String
    get() = "Searching for ${terms.joinToString(", ")}"

  override val completedDisplayText: String
    get() = "Searched for ${terms.joinToString(", ")}"

  override val icon: ToolIconEnum?
    get() = ToolIconEnum.SEARCH

  /** The call's arguments by name, in declaration order, as the card lists them. */
  fun serializeArguments(): Map<String, Any?> {
    val arguments = args ?: return emptyMap()
    val properties = arguments::class.memberProperties.associateBy { it.name }
    return arguments::class.primaryConstructor?.parameters.orEmpty()
      .mapNotNull { parameter -> properties[parameter.name]?.let { parameter.name!! to it.getter.call(arguments) } }
      .toMap()
  }
}
