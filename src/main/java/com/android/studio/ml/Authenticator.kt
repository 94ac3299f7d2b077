package com.android.studio.ml

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's account. Here the account service is local: signing in is one click that signs in
 * the local user (named by the system property `user.name`); nothing is signed in until then. The signed-in
 * account is kept in the IDE's settings until the user signs out, so it stays signed in across restarts.
 */
@Service
class Authenticator {
  private val state = MutableStateFlow<AuthState>(
    PropertiesComponent.getInstance().getValue(SIGNED_IN_ACCOUNT)?.let { AuthState.Authorized(ProfileInfo(it)) } ?: AuthState.SignedOut)

  val authenticationState: StateFlow<AuthState> = state.asStateFlow()

  val isLoggedIn: Boolean
    get() = AuthState.hasProfileInfo(state.value)

  val isAuthorized: Boolean
    @JvmName("authorized") get() = AuthState.isAuthorized(state.value)

  fun isAuthorized(): Boolean = AuthState.isAuthorized(state.value)

  val loggedInUser: ProfileInfo?
    get() = (state.value as? AuthState.HasProfileInfo)?.profileInfo

  /** Signs the local user in. */
  fun logIn() {
    val account = "${System.getProperty("user.name", "user")}@localhost"
    PropertiesComponent.getInstance().setValue(SIGNED_IN_ACCOUNT, account)
    state.value = AuthState.Authorized(ProfileInfo(account))
  }

  fun logOut() {
    PropertiesComponent.getInstance().unsetValue(SIGNED_IN_ACCOUNT)
    state.value = AuthState.SignedOut
  }

  /** Whether requests identify this client as the IDE itself. */
  fun clientIsStudio(): Boolean = true

  class ProfileInfo(val email: String) {
    /** The name to greet the user by: the part of the address before the '@'. */
    val friendlyName: String
      get() = email.substringBefore('@')
  }

  sealed interface AuthState {
    /** The account's profile; only for a state that has one. */
    /** Whether this state is signed in ([AuthState.isAuthorized] in member form). */
    fun isAuthorized(): Boolean = this is Authorized

    fun hasProfileInfo(): Boolean = this is HasProfileInfo

    fun requireProfileInfo(): ProfileInfo = (this as? HasProfileInfo)?.profileInfo ?: error("$this has no profile info")

    object Initializing : AuthState

    /** Signing in is under way, in the browser at [authUrl] when there is one. */
    class LoggingIn(val authUrl: String?) : AuthState

    object SignedOut : AuthState

    /** Signed in, with the account's profile known. */
    interface HasProfileInfo : AuthState {
      val profileInfo: ProfileInfo
    }

    class Authorized(override val profileInfo: ProfileInfo) : HasProfileInfo

    companion object {
      fun isAuthorized(state: AuthState): Boolean = state is Authorized

      @OptIn(kotlin.contracts.ExperimentalContracts::class)
      fun hasProfileInfo(state: AuthState): Boolean {
        kotlin.contracts.contract { returns(true) implies (state is HasProfileInfo) }
        return state is HasProfileInfo
      }
    }
  }

  companion object {
    private const val SIGNED_IN_ACCOUNT = "com.android.studio.ml.signedInAccount"

    @JvmStatic fun current(): Authenticator = service()
  }
}
