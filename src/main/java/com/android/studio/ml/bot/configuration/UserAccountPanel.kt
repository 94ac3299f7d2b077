/*
 * Shows the signed-in account and one button whose meaning follows the last state given to
 * updateState. A click signs out or in depending on the remembered signedIn flag, then refreshes
 * at once from the authenticator's current state.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.intellij.openapi.Disposable
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope

/** The account row of the settings page: who is signed in, with a button to sign in or out. */
class UserAccountPanel(disposable: Disposable, private val scope: CoroutineScope) : JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)) {
  private val label = JLabel()
  private val button = JButton()
  private var signedIn = false

  init {
    add(label)
    add(button)
    button.addActionListener {
      if (signedIn) Authenticator.current().logOut() else Authenticator.current().logIn()
      updateState(Authenticator.current().authenticationState.value)
    }
  }

  /**
   * May be called from any thread. The label and button changes run on the Swing event thread, at
   * once if already there, otherwise queued.
   */
  fun updateState(state: AuthState) {
    val update = {
      signedIn = AuthState.hasProfileInfo(state)
      label.text = when {
        // Initializing is tested first, and while it lasts the button is also disabled.
        state is AuthState.Initializing -> "Checking account..."
        state is AuthState.HasProfileInfo -> "Signed in as ${state.profileInfo.email}"
        else -> "Not signed in"
      }
      button.text = if (signedIn) "Sign Out" else "Sign In"
      button.isEnabled = state !is AuthState.Initializing
    }
    if (SwingUtilities.isEventDispatchThread()) update() else SwingUtilities.invokeLater(update)
  }
}
