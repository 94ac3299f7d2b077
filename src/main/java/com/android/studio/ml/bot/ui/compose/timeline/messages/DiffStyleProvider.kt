package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified

/** The backgrounds of added and removed diff lines. */
data class DiffStyles(val addedStyle: SpanStyle, val removedStyle: SpanStyle)

/** Diff line styles from a colour scheme: its inserted and conflict backgrounds, at 40% alpha. */
object DiffStyleProvider {
  fun createDiffStyles(scheme: EditorColorsScheme): DiffStyles =
    DiffStyles(addedStyle = background(scheme, "DIFF_INSERTED"), removedStyle = background(scheme, "DIFF_CONFLICT"))

  private fun background(scheme: EditorColorsScheme, key: String): SpanStyle {
    val color = scheme.getAttributes(TextAttributesKey.find(key))?.backgroundColor.toComposeColorOrUnspecified()
    return SpanStyle(background = if (color != Color.Unspecified) color.copy(alpha = 0.4f) else Color.Unspecified)
  }
}
