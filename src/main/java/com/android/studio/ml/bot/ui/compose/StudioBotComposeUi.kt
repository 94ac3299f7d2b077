package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The chat UI's look: colours and sizes of its parts, following the IDE theme. */
object StudioBotComposeUi {
  /** The bordered box many chat parts sit in. */
  object RoundedCornerBox {
    val foreground: Color @Composable get() = JewelTheme.globalColors.text.normal
    val border: Color @Composable get() = JewelTheme.globalColors.borders.normal
    val background: Color @Composable get() = JewelTheme.globalColors.panelBackground
    val borderWidth: Dp = 1.dp
    val cornerSize: CornerSize = CornerSize(8.dp)
    val padding: PaddingValues = PaddingValues(12.dp)
  }

  /** The onboarding pages. */
  object Onboarding {
    object Box {
      val foreground: Color @Composable get() = RoundedCornerBox.foreground
      val border: Color @Composable get() = RoundedCornerBox.border
      val background: Color @Composable get() = RoundedCornerBox.background
      val borderWidth: Dp = 1.dp
      val cornerSize: CornerSize = CornerSize(12.dp)
      val padding: PaddingValues = PaddingValues(16.dp)
    }
  }
}
