/*
 * Stores the onboarding and privacy-banner flags of each email address and offers each address's
 * flags as a StateFlow. getSettingsFlow creates flows on demand and caches them by email. update
 * and loadState push a fresh read into the cached flows they affect, so a flow follows the stored
 * state after every change. An email with no stored entry reads as both flags false.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The assistant's settings of each account (by email): onboarding done, privacy banner dismissed. */
@Service(Service.Level.APP)
@State(name = "StudioBotUserSettings", storages = [Storage("studiobot.xml")])
class StudioBotUserSettings : SimplePersistentStateComponent<StudioBotUserSettings.UsersState>(UsersState()) {
  class UsersState : BaseState() {
    var users by map<String, UserState>()
  }

  class UserState : BaseState() {
    var onboardingCompleted by property(false)
    var privacyBannerDismissed by property(false)
  }

  /** One account's settings. */
  data class UserSettings(val isOnboardingCompleted: Boolean, val isPrivacyBannerDismissed: Boolean)

  /**
   * Holds flows only for emails someone asked for; update leaves other emails without a flow.
   */
  private val flows = ConcurrentHashMap<String, MutableStateFlow<UserSettings>>()

  private fun read(email: String) =
    state.users[email].let { UserSettings(it?.onboardingCompleted == true, it?.privacyBannerDismissed == true) }

  /**
   * The entry is created on first write. Bumping the modification count marks the state as changed
   * after a nested entry was edited in place.
   */
  private fun update(email: String, change: UserState.() -> Unit) {
    state.users.getOrPut(email) { UserState() }.change()
    state.incrementModificationCount()
    flows[email]?.value = read(email)
  }

  /**
   * After a reload, every flow handed out so far is set from the new state. An email the new state
   * lacks falls back to false for both flags.
   */
  override fun loadState(state: UsersState) {
    super.loadState(state)
    flows.forEach { (email, flow) -> flow.value = read(email) }
  }

  /**
   * The first call for an email fixes the flow instance; later calls return the same one.
   */
  fun getSettingsFlow(email: String): StateFlow<UserSettings> = flows.getOrPut(email) { MutableStateFlow(read(email)) }

  fun isOnboardingCompleted(email: String): Boolean = read(email).isOnboardingCompleted

  fun setIsOnboardingCompleted(email: String, completed: Boolean) = update(email) { onboardingCompleted = completed }

  fun setIsPrivacyBannerDismissed(email: String, dismissed: Boolean) = update(email) { privacyBannerDismissed = dismissed }

  companion object {
    @JvmStatic fun getInstance(): StudioBotUserSettings = service()
  }
}
