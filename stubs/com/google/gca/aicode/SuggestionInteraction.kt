// Stand-in for the code-assist server protocol's com.google.gca.aicode.SuggestionInteraction message and its builder `suggestionInteraction { }`: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class SuggestionInteraction {
  var interaction: InteractionType = InteractionType.UNRECOGNIZED

  @Serializable
  enum class InteractionType {
    THUMBS_UP,
    THUMBS_DOWN,
    UNRECOGNIZED,
  }
}

fun suggestionInteraction(block: SuggestionInteraction.() -> Unit): SuggestionInteraction = SuggestionInteraction().apply(block)
