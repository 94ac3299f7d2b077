/*
 * Forwards each authentication state to the timeline controller, refreshing its current state
 * first and then its current session.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator

internal class AuthStateHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (Authenticator.AuthState) -> Unit {
  override suspend fun invoke(state: Authenticator.AuthState) {
    controller.updateCurrentStateWithAuth(state)
    controller.updateCurrentSessionWithAuth(state)
  }
}
