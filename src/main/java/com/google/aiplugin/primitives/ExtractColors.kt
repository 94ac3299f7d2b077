package com.google.aiplugin.primitives

import androidx.compose.ui.graphics.Color

/** A colour literal in a text: its character range and the colour it names. */
data class TextColor(val range: IntRange, val color: Color)

private val colorLiteral = Regex("""0x([0-9A-Fa-f]{8})\b|#([0-9A-Fa-f]{8}|[0-9A-Fa-f]{6})\b""")

/** The colour literals of [text]: `0xAARRGGBB` (as Compose and Android write them), `#RRGGBB` and `#AARRGGBB`. */
fun extractColorsFromText(text: String): List<TextColor> =
  colorLiteral.findAll(text).map { match ->
    val hex = match.groupValues[1].ifEmpty { match.groupValues[2] }
    val argb = if (hex.length == 6) 0xFF000000L or hex.toLong(16) else hex.toLong(16)
    TextColor(match.range, Color(argb.toInt()))
  }.toList()
