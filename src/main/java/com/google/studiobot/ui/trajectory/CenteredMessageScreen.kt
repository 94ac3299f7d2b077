/*
 * Lays out a full-size column, padded 24dp, that stacks a title, a message and a button row 12dp
 * apart and centres them both ways. Callers pass the buttons as a slot and decide what they do.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/** A screen of a title, a message and buttons in the middle of the tool window. */
@Composable
internal fun CenteredMessageScreen(title: String, message: String, modifier: Modifier = Modifier, buttons: @Composable () -> Unit) {
  Column(
    modifier.fillMaxSize().padding(24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(title, style = JewelTheme.typography.h3TextStyle)
    // The message wraps within 420dp and centres each line, so long text stays readable in a wide
    // tool window.
    Text(message, textAlign = TextAlign.Center, modifier = Modifier.widthIn(max = 420.dp))
    // Buttons sit side by side, 8dp apart, in the order the slot emits them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
  }
}
