package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The navigation buttons of an onboarding page: Back, Close (when [showX]) and Next (or [label]). Next is disabled without a
 * callback; Back and Close are left out without one.
 */
@Composable
fun OnboardingButtonsRow(
  nextCallback: (() -> Unit)?,
  previousCallback: (() -> Unit)?,
  xCallback: (() -> Unit)?,
  modifier: Modifier = Modifier,
  showX: Boolean = true,
  label: String? = null,
) {
  Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    previousCallback?.let { OutlinedButton(onClick = it) { Text("Back") } }
    if (showX) xCallback?.let { OutlinedButton(onClick = it) { Text("Close") } }
    DefaultButton(onClick = { nextCallback?.invoke() }, enabled = nextCallback != null) { Text(label ?: "Next") }
  }
}
