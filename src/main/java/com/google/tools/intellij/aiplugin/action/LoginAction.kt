package com.google.tools.intellij.aiplugin.action

import com.android.studio.ml.Authenticator
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Signs in (again, for switching accounts: the current account is signed out first). */
class LoginAction(text: String = "Sign In") : DumbAwareAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    val authenticator = Authenticator.current()
    if (authenticator.isLoggedIn) authenticator.logOut()
    authenticator.logIn()
  }
}
