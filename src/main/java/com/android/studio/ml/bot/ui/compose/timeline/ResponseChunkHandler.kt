/*
 * For each response chunk, the query state is updated first, then the controller may send the next
 * queued message.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation

internal class ResponseChunkHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (SmlConversation.ResponseChunk) -> Unit {
  override suspend fun invoke(chunk: SmlConversation.ResponseChunk) {
    controller.updateQueryStateOnNewResponseChunk(chunk)
    controller.sendNextQueuedMessageIfNecessary(chunk)
  }
}
