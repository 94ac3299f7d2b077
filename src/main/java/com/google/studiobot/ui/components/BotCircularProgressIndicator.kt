/*
 * Shows Jewel's circular progress indicator, 24 dp square unless the caller passes a modifier,
 * which replaces that size.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

/** The chat's spinner. */
@Composable
fun BotCircularProgressIndicator(modifier: Modifier = Modifier.size(24.dp)) {
  CircularProgressIndicator(modifier)
}
