/*
 * Checks that chat sessions belong to users: the guest's session, then the signed-in user's own
 * session, then the guest's session again after signing out. All of these are observed through
 * ComposeChatTimelineController and SessionManager.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

class ChatSessionsPerUserTest {
  @Test
  fun `signing in shows the signed-in user's chats, signing out the guest's again`() {
    TestIde.withProject { project ->
      val authenticator = Authenticator.current()
      // The login state is saved here, the test starts logged out, and the finally block restores
      // the saved state.
      val wasLoggedIn = authenticator.isLoggedIn
      authenticator.logOut()
      try {
        runBlocking {
          val controller = project.service<ComposeChatTimelineController>()
          val guestSession = controller.currentSession().sessionInfo
          assertTrue(guestSession in SessionManager.getInstance(project).availableSessions(SessionManager.User.Guest, ResponseMode.Chat))

          authenticator.logIn()
          // Signing in switches to a session other than the guest's. That session is then the only
          // Chat session listed for the signed-in user.
          val signedIn = withTimeout(30_000) { controller.activeSessionInfo.first { it != null && it.sessionInfo.id != guestSession.id } }!!
          val user = SessionManager.User.Authenticated(authenticator.loggedInUser!!)
          assertEquals(listOf(signedIn.sessionInfo.id), SessionManager.getInstance(project).availableSessions(user, ResponseMode.Chat).map { it.id })

          authenticator.logOut()
          withTimeout(30_000) { controller.activeSessionInfo.first { it?.sessionInfo?.id == guestSession.id } }
        }
      } finally {
        if (wasLoggedIn) authenticator.logIn() else authenticator.logOut()
      }
    }
  }
}
