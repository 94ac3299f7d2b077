/*
 * On a session switch, the topic state is updated first, then history is loaded and bot model
 * events are listened to.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.history.Session

internal class SessionSwitchHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (Session) -> Unit {
  override suspend fun invoke(session: Session) {
    controller.updateSessionTopicState(session)
    try {
      controller.loadHistoryThenListenToBotModelEvents(session)
    } finally {
      controller.conversationCollector.reset()
    }
  }
}
