/*
 * A Sign In action that is enabled and visible only while the current authenticator reports no
 * signed-in user, and that calls its logIn when clicked.
 */
package com.android.studio.ml.action

import com.android.studio.ml.Authenticator
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import kotlinx.coroutines.CoroutineScope

/** Signs in; shown while signed out. */
class LoginToStudioBotAction(private val coroutineScope: CoroutineScope) : DumbAwareAction("Sign In") {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Checked on every update, so the action hides once the user is signed in.
    e.presentation.isEnabledAndVisible = !Authenticator.current().isLoggedIn
  }

  override fun actionPerformed(e: AnActionEvent) = Authenticator.current().logIn()
}
