package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.ui.Typography

/** A heading style of [typography] at [size]. */
fun customHeader(typography: Typography, size: TextUnit): TextStyle =
  typography.h0TextStyle.copy(fontSize = size, lineHeight = size * 1.25f, fontWeight = FontWeight.SemiBold)

/** A heading style of this typography at [size]. */
@JvmName("customHeaderOf")
fun Typography.customHeader(size: TextUnit): TextStyle = customHeader(this, size)
