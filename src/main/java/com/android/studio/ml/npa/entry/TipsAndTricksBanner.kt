/*
 * Shows a one-row banner with the tip text and a close button. The banner keeps no visibility
 * state of its own: it calls onDismiss, and the caller decides whether to stop showing it.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A tip for the migration, until the user dismisses it. */
@Composable
fun TipsAndTricksBanner(modifier: Modifier, onDismiss: () -> Unit) {
  Row(modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) lets the text take all the width the button leaves, so long text wraps and the
    // button stays at the end.
    Text(
      "Tip: attach screenshots of the app's main screens and any skills folders you have; the agent uses them to match the original.",
      modifier = Modifier.weight(1f),
    )
    IconButton(onClick = onDismiss) { Icon(AllIconsKeys.General.Close, contentDescription = "Dismiss") }
  }
}
