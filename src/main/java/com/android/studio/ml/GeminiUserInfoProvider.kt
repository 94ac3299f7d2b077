package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Provides the signed-in user's info and the page to sign in. */
interface GeminiUserInfoProvider {
  val userInfo: StateFlow<UserInfo?>

  @Composable fun LoginPage(project: Project, modifier: Modifier)

  /** Asks the account service for the user's info again (after an upgrade, say). */
  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {}

  companion object {
    val EP_NAME = ExtensionPointName.create<GeminiUserInfoProvider>("com.android.sml.geminiUserInfoProvider")

    /** The registered provider, or [NullGeminiUserInfoProvider] when there is none. */
    @JvmStatic fun current(): GeminiUserInfoProvider = EP_NAME.extensionList.firstOrNull() ?: NullGeminiUserInfoProvider
  }
}
