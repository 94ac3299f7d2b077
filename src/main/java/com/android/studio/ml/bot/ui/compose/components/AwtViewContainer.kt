package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import javax.swing.JComponent

/**
 * Shows the Swing component [viewBlock] makes in the composition: [update] runs on it after each
 * recomposition, [release] once it leaves the composition.
 */
@Composable
fun <T : JComponent> AwtViewContainer(
  modifier: Modifier = Modifier,
  viewBlock: () -> T,
  update: (T) -> Unit = {},
  release: (T) -> Unit = {},
) {
  val made = remember { arrayOfNulls<JComponent>(1) }
  DisposableEffect(Unit) {
    onDispose {
      @Suppress("UNCHECKED_CAST")
      (made[0] as T?)?.let(release)
    }
  }
  SwingPanel(factory = { viewBlock().also { made[0] = it } }, modifier = modifier, update = update)
}
