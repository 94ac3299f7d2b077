package com.google.tools.intellij.aiplugin.onboarding.compose

import com.android.studio.ml.Authenticator

/** Signs the user out (the onboarding then starts over). */
internal fun signOut() = Authenticator.current().logOut()

/** Signs the user out and in again, for another account. */
internal fun switchAccount() {
  Authenticator.current().logOut()
  Authenticator.current().logIn()
}
