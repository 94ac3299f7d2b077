/*
 * Draws a KeyedIcon through Jewel's Icon using the icon's key.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import org.jetbrains.jewel.ui.component.Icon

/** Draws [icon] by its key. */
@Composable
fun KnownIcon(icon: KeyedIcon, modifier: Modifier = Modifier) {
  // A null description marks the icon as decorative, so accessibility tools skip it.
  Icon(icon.key, contentDescription = null, modifier = modifier)
}
