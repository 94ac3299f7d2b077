/*
 * Holds the chat UI's colours, sizes and paddings, grouped in nested objects by the part of the UI
 * they style, so composables read values like StudioBotComposeUi.Timeline.QueryBox.padding instead
 * of literals. Colours are @Composable getters that read JewelTheme on every call, so they follow
 * the IDE theme and switch when it changes. Sizes are plain vals fixed at class load. Many themed
 * colours choose between a dark and a light value through JewelTheme.isDark. A few groups reuse
 * another group's value, so changing the source changes every group that reuses it.
 */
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
    /**
     * These three colours are getters, not stored values, because reading JewelTheme needs a
     * composition; each call returns the current theme's colour.
     */
    val foreground: Color @Composable get() = JewelTheme.globalColors.text.normal
    val border: Color @Composable get() = JewelTheme.globalColors.borders.normal
    val background: Color @Composable get() = JewelTheme.globalColors.panelBackground
    val borderWidth: Dp = 1.dp
    val cornerSize: CornerSize = CornerSize(8.dp)
    val padding: PaddingValues = PaddingValues(12.dp)
  }

  /** The onboarding pages. */
  object Onboarding {
    /**
     * Takes its colours from RoundedCornerBox, so theme changes reach both boxes, but uses its own
     * larger corner (12.dp against 8.dp) and padding (16.dp against 12.dp).
     */
    object Box {
      val foreground: Color @Composable get() = RoundedCornerBox.foreground
      val border: Color @Composable get() = RoundedCornerBox.border
      val background: Color @Composable get() = RoundedCornerBox.background
      val borderWidth: Dp = 1.dp
      val cornerSize: CornerSize = CornerSize(12.dp)
      val padding: PaddingValues = PaddingValues(16.dp)
    }
  }
  /** Colours of statuses (badges of the recent-conversations list). */
  object Status {
    /**
     * Each status colour has a dark-theme and a light-theme value; success, error and info use the
     * same pairs as Tool.diffPlus, diffMinus and diffModified.
     */
    val error: Color @Composable get() = if (JewelTheme.isDark) Color(0xFFE55765) else Color(0xFFDB3B4B)
    val info: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF548AF7) else Color(0xFF3574F0)
    val success: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF57965C) else Color(0xFF208A3C)
  }

  /** The trajectory timeline: its column, the query box, the messages and the empty state. */
  object Timeline {
    /**
     * The widest the timeline's column is laid out, however wide the tool window is.
     */
    val maxWidth: Dp = 800.dp
    /**
     * BotResponse.background returns this value, so changing it recolours both the timeline and
     * the bot's answers.
     */
    val background: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF2B2D30) else Color(0xFFF2F3F5)

    object QueryBox {
      val padding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
      val borderColor: Color @Composable get() = JewelTheme.globalColors.borders.normal
      val chipColor: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF3C3F41) else Color(0xFFE4E6EB)
      // Sizes of the chips shown inline in the query text, used together with chipColor.
      val inlineChipHorizontalPadding: Dp = 4.dp
      val inlineChipVerticalPadding: Dp = 1.dp
      val inlineChipIconSize: Dp = 14.dp
      val inlineChipElementSpacing: Dp = 2.dp
      val multilineLinePadding: Dp = 4.dp
      val background: Color @Composable get() = JewelTheme.globalColors.panelBackground
      val borderWidth: Dp = 1.dp

      object StopButton {
        /**
         * The stop button uses background normally, switches to backgroundHovered under the
         * pointer, and keeps border in both states.
         */
        val background: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF5C2B2B) else Color(0xFFF5D7D7)
        val backgroundHovered: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF733636) else Color(0xFFEDC0C0)
        val border: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF8C4646) else Color(0xFFD99A9A)
      }
    }

    object Thinker {
      val background: Color @Composable get() = JewelTheme.globalColors.panelBackground
      val cornerRadius: Dp = 12.dp
      val innerPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    }

    object History {
      object Message {
        object UserQuestion {
          val background: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF393B40) else Color(0xFFEBECF0)
          val chipColor: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF4E5157) else Color(0xFFDFE1E5)
        }

        object BotResponse {
          /**
           * Answers sit directly on the timeline's background, with no colour box of their own.
           */
          val background: Color @Composable get() = Timeline.background

          object Tool {
            val borderColor: Color @Composable get() = JewelTheme.globalColors.borders.normal
            val foregroundColor: Color @Composable get() = JewelTheme.globalColors.text.info
            val borderWidth: Dp = 1.dp
            val cornerSize: Dp = 8.dp
            /**
             * Diff counts use the same dark and light pairs as Status.success, error and info.
             */
            val diffPlus: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF57965C) else Color(0xFF208A3C)
            val diffMinus: Color @Composable get() = if (JewelTheme.isDark) Color(0xFFE55765) else Color(0xFFDB3B4B)
            val diffModified: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF548AF7) else Color(0xFF3574F0)
          }

          /** Code blocks (and the shell tool's terminal) in answers. */
          object CodeChunk {
            val backgroundColor: Color @Composable get() = if (JewelTheme.isDark) Color(0xFF2B2D30) else Color(0xFFF7F8FA)
            val padding: PaddingValues = PaddingValues(8.dp)
          }
        }
      }
    }

    object EmptyState {
      object SampleAgentQuery {
        val cornerSize: CornerSize = CornerSize(12.dp)
        val padding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

        /**
         * Disabled is checked first, so a disabled button stays transparent even while hovered or
         * pressed; only an enabled button that is hovered or pressed gets a fill.
         * rememberUpdatedState returns a State that always holds the latest colour.
         */
        @Composable
        fun backgroundFor(state: org.jetbrains.jewel.ui.component.ButtonState): androidx.compose.runtime.State<Color> =
          androidx.compose.runtime.rememberUpdatedState(
            when {
              !state.isEnabled -> Color.Transparent
              state.isHovered || state.isPressed -> if (JewelTheme.isDark) Color(0xFF393B40) else Color(0xFFEBECF0)
              else -> Color.Transparent
            }
          )

        /**
         * Only the enabled flag matters for the border; hover and press leave it unchanged.
         */
        @Composable
        fun borderFor(state: org.jetbrains.jewel.ui.component.ButtonState): androidx.compose.runtime.State<Color> =
          androidx.compose.runtime.rememberUpdatedState(
            if (state.isEnabled) JewelTheme.globalColors.borders.normal else JewelTheme.globalColors.borders.disabled
          )
      }

      object SampleChatQuery {
        val borderWidth: Dp = 1.dp
        val samplesGapHeight: Dp = 8.dp
        val padding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

        /**
         * Passes through to SampleAgentQuery, so chat and agent samples get the same hover fill
         * and border.
         */
        @Composable
        fun backgroundFor(state: org.jetbrains.jewel.ui.component.ButtonState): androidx.compose.runtime.State<Color> =
          SampleAgentQuery.backgroundFor(state)

        @Composable
        fun borderFor(state: org.jetbrains.jewel.ui.component.ButtonState): androidx.compose.runtime.State<Color> =
          SampleAgentQuery.borderFor(state)

        /**
         * The text and icon colour: the theme's normal text colour when enabled, its disabled text
         * colour otherwise.
         */
        @Composable
        fun contentFor(state: org.jetbrains.jewel.ui.component.ButtonState): androidx.compose.runtime.State<Color> =
          androidx.compose.runtime.rememberUpdatedState(
            if (state.isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled
          )
      }
    }
  }
}
