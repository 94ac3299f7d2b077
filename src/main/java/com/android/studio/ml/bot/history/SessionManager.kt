/*
 * Declares how a project's chat sessions are listed, created, opened and deleted, each call scoped
 * by a User. Listing and creating also take a ResponseMode. eventFlow announces creations and
 * deletions so views can follow them without polling. Creating and opening return a nullable
 * Session.
 */
package com.android.studio.ml.bot.history

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.SharedFlow

/** The chat sessions of a project, kept per user and per response mode. */
interface SessionManager {
  val eventFlow: SharedFlow<ModificationEvent>

  fun availableSessions(user: User, responseMode: ResponseMode): List<SessionInfo>

  fun createSession(user: User, responseMode: ResponseMode, sessionTitle: String): Session?

  fun deleteSession(user: User, sessionInfo: SessionInfo)

  fun getSession(user: User, sessionInfo: SessionInfo): Session?

  /** Whose sessions: a signed-in user's, by e-mail, or the guest's. */
  sealed class User {
    // This is the value stored as a session's owner, as addRestoredIds writes user.email into the
    // stored state.
    abstract val email: String

    data class Authenticated(val userInfo: Authenticator.ProfileInfo) : User() {
      /**
       * Read from the profile on each access rather than copied.
       */
      override val email: String get() = userInfo.email
    }

    data object Guest : User() {
      override val email: String get() = ""
    }
  }

  sealed class ModificationEvent {
    data class SessionCreated(val user: User, val responseMode: ResponseMode, val sessionInfo: SessionInfo) :
      ModificationEvent()

    /**
     * A deletion carries only the session id, not its SessionInfo.
     */
    data class SessionDeleted(val user: User, val responseMode: ResponseMode, val sessionId: String) :
      ModificationEvent()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): SessionManager = project.getService(SessionManager::class.java)
  }
}
