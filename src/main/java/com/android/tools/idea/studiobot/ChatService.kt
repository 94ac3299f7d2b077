package com.android.tools.idea.studiobot

import com.android.studio.ml.ChatBotEvent.EntryPoint
import com.android.studio.ml.bot.ResponseMode
import com.android.tools.idea.studiobot.prompts.Prompt

/** The chat of one project: lets IDE features send queries to the assistant. */
interface ChatService {
  /** Whether the chat can take a new query now (it is loaded and not answering one). */
  fun isReadyToReceiveQuery(responseMode: ResponseMode = ResponseMode.Agent): Boolean

  /**
   * Sends [prompt], whose last message must be a user message, to the chat; the chat shows
   * [displayQueryString] (or the query text) as the user's message.
   */
  fun sendChatQuery(
    prompt: Prompt,
    entryPoint: EntryPoint,
    displayQueryString: String? = null,
    config: GenerationConfig? = null,
    isMarkdown: Boolean = false,
  )

  /** Sends [query] as a plain user message with [config]. */
  fun sendConfiguredChatQuery(query: String, entryPoint: EntryPoint, config: GenerationConfig? = null)

  /** Puts [prompt] and [attachments] into the query box without sending them. */
  fun stageChatQuery(prompt: String, entryPoint: EntryPoint, attachments: List<Blob> = emptyList())
}
