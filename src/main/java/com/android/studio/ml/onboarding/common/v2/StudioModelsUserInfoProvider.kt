/*
 * Serves as the user info provider for first-party onboarding: user info and refresh calls pass
 * straight to the controller, and the login page shows the signed-in email or a sign-in button,
 * chosen from the authenticator's state.
 */
package com.android.studio.ml.onboarding.common.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserInfo
import com.android.studio.ml.UserTierUpgradeEvent.UpgradeFlow
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/** The signed-in user's info as the first-party onboarding resolved it (StudioModelsOnboardingController). */
class StudioModelsUserInfoProvider : GeminiUserInfoProvider {
  /**
   * Looked up on each access, not kept.
   */
  private val controller get() = StudioModelsOnboardingController.getInstance()

  override val userInfo: StateFlow<UserInfo?>
    get() = controller.activeUserInfo

  override suspend fun refreshUserInfo(upgradeFlow: UpgradeFlow) = controller.refreshUserInfo(upgradeFlow)

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {
    // Collected as Compose state, so the page recomposes when sign-in changes it.
    val authState by Authenticator.current().authenticationState.collectAsState()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      if (authState is Authenticator.AuthState.HasProfileInfo) {
        // Cast again because a delegated local cannot be smart-cast by the check above.
        Text("Signed in as ${(authState as Authenticator.AuthState.HasProfileInfo).profileInfo.email}")
      } else {
        Text("Sign in to use the assistant.")
        // Only starts sign-in; the email line appears once the state above changes.
        DefaultButton(onClick = { Authenticator.current().logIn() }) { Text("Sign In") }
      }
    }
  }
}
