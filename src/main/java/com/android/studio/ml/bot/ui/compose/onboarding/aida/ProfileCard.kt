package com.android.studio.ml.bot.ui.compose.onboarding.aida

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import org.jetbrains.jewel.ui.component.Text

/** The signed-in account (its e-mail address); empty while no one is signed in. */
@Composable
fun ProfileCard(modifier: Modifier = Modifier, authenticator: Authenticator = Authenticator.current()) {
  val state by authenticator.authenticationState.collectAsState()
  val email = (state as? Authenticator.AuthState.HasProfileInfo)?.profileInfo?.email ?: return
  Text(email, modifier)
}
