/*
 * Keeps, for each account email, the kind (enterprise or consumer) and tier fields of the last
 * user info, in application-level state saved to an XML file. Call storeUserInfo to write an
 * entry, getUserInfo to rebuild a GeminiUserInfo from it for a signed-in state, and clearUserInfo
 * to drop it. Every write bumps the modification count, which marks the state as changed so that
 * it is saved.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/**
 * Keeps the last resolved user info per account (tier, kind), to fall back on while the server
 * cannot tell it; cleared when the account signs out.
 */
@Service(Service.Level.APP)
@State(name = "GiasUserInfo", storages = [Storage("studiobot.users.xml")])
class GiasUserInfoPersister : SimplePersistentStateComponent<GiasUserInfoPersister.UsersState>(UsersState()) {
  /**
   * Root state: maps an account's email to that account's kept fields.
   */
  class UsersState : BaseState() {
    var users by map<String, UserState>()
  }

  /**
   * One account's kept fields. Only consumers fill tierDescription and only enterprise accounts
   * fill projectId; the other one stays null.
   */
  class UserState : BaseState() {
    var enterprise by property(false)
    var tierId by string()
    var tierName by string()
    var tierDescription by string()
    var projectId by string()
  }

  fun storeUserInfo(userInfo: GeminiUserInfo) {
    val stored = UserState().apply {
      enterprise = userInfo is GeminiUserInfo.Enterprise
      tierId = userInfo.tierId
      tierName = userInfo.tierName
      tierDescription = (userInfo as? GeminiUserInfo.Consumer)?.tierDescription
      projectId = (userInfo as? GeminiUserInfo.Enterprise)?.projectId
    }
    // The entry's key is the account email, so storing again for the same email replaces the
    // earlier entry.
    val email = when (userInfo) {
      is GeminiUserInfo.Consumer -> userInfo.authorizedUser.profileInfo.email
      is GeminiUserInfo.Enterprise -> userInfo.authorizedUser.profileInfo.email
    }
    state.users[email] = stored
    // The count is bumped after the change to the map, so that the change is marked for saving.
    state.incrementModificationCount()
  }

  /** The kept info of [authState]'s account, marked as a fallback, if any. */
  fun getUserInfo(authState: Authorized): GeminiUserInfo? {
    // Returns null when the email has no entry, or when the entry has no tierId. A missing
    // tierName comes back as an empty name.
    val stored = state.users[authState.profileInfo.email] ?: return null
    val tierId = stored.tierId ?: return null
    // Only a consumer gets isFallback = true, because Enterprise has no such flag.
    return if (stored.enterprise) {
      GeminiUserInfo.Enterprise(authState, tierId, stored.tierName.orEmpty(), stored.projectId)
    } else {
      GeminiUserInfo.Consumer(authState, tierId, stored.tierName.orEmpty(), stored.tierDescription, isFallback = true)
    }
  }

  fun clearUserInfo(email: String) {
    state.users.remove(email)
    // The count is bumped even when the email had no entry.
    state.incrementModificationCount()
  }

  companion object {
    @JvmStatic fun getInstance(): GiasUserInfoPersister = service()
  }
}
