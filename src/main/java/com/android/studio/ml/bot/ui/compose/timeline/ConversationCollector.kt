/*
 * Declares the contract for turning conversation events into timeline messages: it feeds each
 * event in, publishes a busy flag and a flow of new messages, and can be reset or disposed.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** Turns conversation events into timeline messages. */
interface ConversationCollector {
  val isBusyReceiving: StateFlow<Boolean>

  val newMessagesFlow: Flow<ComposeMessage>

  suspend fun onConversationEvent(event: SmlConversation, projectProvider: ProjectProvider, sessionId: String?)

  fun reset()

  fun dispose()
}
