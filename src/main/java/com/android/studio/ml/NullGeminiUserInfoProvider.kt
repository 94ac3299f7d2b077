/*
 * Supplies a GeminiUserInfoProvider whose user is always null and whose login page throws instead
 * of rendering.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NullGeminiUserInfoProvider : GeminiUserInfoProvider {
  /**
   * The backing MutableStateFlow is kept nowhere else, so this read-only view stays null for every
   * collector.
   */
  override val userInfo: StateFlow<UserInfo?> = MutableStateFlow<UserInfo?>(null).asStateFlow()

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {
    // Any call fails at composition time.
    throw UnsupportedOperationException("NullGeminiUserInfo should not be rendered")
  }
}
