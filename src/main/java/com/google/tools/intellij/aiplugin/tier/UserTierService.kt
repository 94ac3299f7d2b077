/*
 * Holds the signed-in user's tier as a state machine driven by loadCodeAssist and onboardUser
 * calls. Every authentication change starts a refresh or resets the state. A refresh reads the
 * stored cloud project and asks the server for the current tier. A user with no tier is onboarded
 * to the default tier and the server is asked again. Refreshes hold a mutex, so their state writes
 * never interleave. The state ends as Ready, UserInput or Error.
 */
package com.google.tools.intellij.aiplugin.tier

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelError
import com.google.api.services.cloudcode_pa.v1internal.model.GeminiTier
import com.google.api.services.cloudcode_pa.v1internal.model.IneligibleTier
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import javax.swing.event.HyperlinkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The signed-in user's tier, as the code-assist server tells it (loadCodeAssist): a user with a
 * tier is Ready; one without is onboarded to the server's default tier, unless that tier needs a
 * cloud project the user has not chosen (then the user is asked).
 */
@Service(Service.Level.APP)
class UserTierService(private val coroutineScope: CoroutineScope) {
  /**
   * A refresh moves through these states. Unknown means signed out. LoadCodeAssistCall and
   * OnboardingCall mean a request is running. Ready, UserInput and Error are where a refresh ends.
   */
  sealed interface State {
    object Unknown : State

    object LoadCodeAssistCall : State

    data class OnboardingCall(val tierToOnboard: GeminiTier) : State

    data class Ready(val currentUserTier: GeminiTier) : State

    data class UserInput(val currentUserTier: GeminiTier?, val ineligibleTiers: List<IneligibleTier>) : State

    /**
     * Refreshes here always set modelError to null.
     */
    data class Error(val error: Exception, val modelError: ModelError?) : State
  }

  private val logger = Logger.getInstance(UserTierService::class.java)
  private val state = MutableStateFlow<State>(State.Unknown)
  /**
   * Serialises refreshes. A second caller waits for the running one to finish, then runs its own
   * full refresh.
   */
  private val refreshing = Mutex()
  private val managedProject = MutableStateFlow<String?>(null)

  val currentState: StateFlow<State> = state.asStateFlow()

  /** The project the server manages for the user's tier (free tier), if any. */
  val managedProjectId: StateFlow<String?> = managedProject.asStateFlow()

  /**
   * Null unless the state is Ready, including while a refresh is running.
   */
  val currentUserTierId: String?
    get() = (state.value as? State.Ready)?.currentUserTier?.id

  /**
   * onEach runs refresh inside the collector coroutine, so the next auth state is handled only
   * after the current refresh finishes.
   */
  init {
    Authenticator.current().authenticationState
      .onEach { authState ->
        if (Authenticator.AuthState.isAuthorized(authState)) {
          refresh()
        } else {
          // On sign-out, the managed project and the tier are both cleared.
          managedProject.value = null
          state.value = State.Unknown
        }
      }
      .launchIn(coroutineScope)
  }

  fun refreshUserTiersInBackground() {
    // Runs on the IO dispatcher because the API calls block.
    coroutineScope.launch(Dispatchers.IO) { refresh() }
  }

  private suspend fun refresh() = refreshing.withLock {
    // Checked inside the lock, so a refresh queued before a sign-out does nothing.
    if (!Authenticator.current().isAuthorized) return@withLock
    val api = AiPluginApi.getInstance()
    // Read once per refresh. A project chosen later needs another refresh to take effect.
    val userProject = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
    try {
      state.value = State.LoadCodeAssistCall
      var response = api.loadCodeAssist(loadRequest(userProject)).first
      if (response.currentTier == null) {
        val defaultTier = response.allowedTiers?.firstOrNull { it.isDefault == true }
        // Example: the default tier needs a user-defined project and none is stored, so the user
        // is asked, with that tier offered. With no default tier at all, UserInput carries null.
        if (defaultTier == null || (defaultTier.userDefinedCloudaicompanionProject == true && userProject.isNullOrBlank())) {
          state.value = State.UserInput(defaultTier, response.ineligibleTiers.orEmpty())
          return@withLock
        }
        state.value = State.OnboardingCall(defaultTier)
        // The stored project is sent only when the tier needs a user-defined one; otherwise null
        // goes out.
        api.onboardUser(
          OnboardUserRequest().setTierId(defaultTier.id)
            .setCloudaicompanionProject(userProject.takeIf { defaultTier.userDefinedCloudaicompanionProject == true })
        )
        // Asked again because the onboarding answer is not used; the new tier is read from this
        // second response.
        response = api.loadCodeAssist(loadRequest(userProject)).first
      }
      val tier = response.currentTier
      // If the server still reports no tier, the user is asked, with no tier offered.
      if (tier == null) {
        state.value = State.UserInput(null, response.ineligibleTiers.orEmpty())
      } else {
        // The managed project is published only for tiers whose project the server chooses. For
        // user-defined tiers it becomes null.
        managedProject.value = response.cloudaicompanionProject.takeIf { tier.userDefinedCloudaicompanionProject != true }
        state.value = State.Ready(tier)
      }
    } catch (e: Exception) {
      logger.warn("Cannot load the user's tier", e)
      // Any failure, from either call, ends the refresh in Error.
      state.value = State.Error(e, null)
    }
  }

  private fun loadRequest(project: String?) =
    LoadCodeAssistRequest().apply {
      metadata = PluginInfoUtil.buildClientMetadata()
      cloudaicompanionProject = project
    }

  /** Opens the tier's privacy notice, for the link `aiplugin://showPrivacyNotice`. */
  fun handlePrivacyNoticeHyperlink(e: HyperlinkEvent) {
    // The custom link is matched by its description. Any other link opens its own URL, and a link
    // without a URL does nothing.
    if (e.description == PRIVACY_NOTICE_LINK) {
      BrowserUtil.browse(PRIVACY_NOTICE_URL)
    } else {
      e.url?.let { BrowserUtil.browse(it.toString()) }
    }
  }

  companion object {
    const val PRIVACY_NOTICE_LINK = "aiplugin://showPrivacyNotice"
    const val PRIVACY_NOTICE_URL = "https://policies.google.com/privacy"

    @JvmStatic fun getInstance(): UserTierService = service()
  }
}
