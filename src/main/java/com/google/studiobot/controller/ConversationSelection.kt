package com.google.studiobot.controller

/** Which conversation to show: a new (empty) one, or an existing one by id. */
sealed interface ConversationSelection {
  data object EmptyConversation : ConversationSelection

  data class ExistingConversation(val id: String) : ConversationSelection
}
