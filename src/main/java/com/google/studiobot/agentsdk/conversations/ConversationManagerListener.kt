package com.google.studiobot.agentsdk.conversations

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Told when a project's [ConversationManager] makes, loads or deletes a conversation; registered
 * under the extension point `com.google.studiobot.agentsdk.conversationManagerListener`.
 */
interface ConversationManagerListener {
  fun onConversationCreated(conversation: Conversation) {}

  fun onConversationDeleted(conversation: Conversation) {}

  fun onConversationLoaded(conversation: Conversation) {}

  companion object {
    val EP_NAME = ExtensionPointName.create<ConversationManagerListener>("com.google.studiobot.agentsdk.conversationManagerListener")

    internal fun notify(event: ConversationManagerListener.() -> Unit) {
      EP_NAME.extensionList.forEach { it.event() }
    }
  }
}
