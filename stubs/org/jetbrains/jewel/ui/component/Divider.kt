// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the Divider composable.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation

@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier, color: Color = Color.Unspecified, thickness: Dp = 1.dp) {
  val c = if (color == Color.Unspecified) JewelTheme.globalColors.borders.normal else color
  val line =
    when (orientation) {
      Orientation.Horizontal -> Modifier.fillMaxWidth().height(thickness)
      Orientation.Vertical -> Modifier.fillMaxHeight().width(thickness)
    }
  Box(modifier.then(line).background(c))
}
