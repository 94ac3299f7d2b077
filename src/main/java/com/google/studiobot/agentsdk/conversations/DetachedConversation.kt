package com.google.studiobot.agentsdk.conversations

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A conversation kept out of the project's conversation list: its owner saves it where it wants it
 * ([save]) and [close]s it, which stops it and drops its working copy from the conversation storage.
 */
class DetachedConversation internal constructor(
  private val conversation: ConversationProxy,
  private val manager: ConversationManager,
) : ManagedConversation by conversation {
  /** Writes the conversation (metadata and steps, as one JSON document) to [location]. */
  suspend fun save(location: Path) {
    val text = manager.saveConversationBundle(conversation)
    withContext(Dispatchers.IO) {
      location.parent?.let { Files.createDirectories(it) }
      Files.writeString(location, text)
    }
  }

  suspend fun close() {
    conversation.stop()
    conversation.shutdown(save = false)
    manager.deleteStorage(conversation.id)
  }
}
