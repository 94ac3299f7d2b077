package com.google.studiobot.ui.components

import androidx.compose.ui.unit.Dp

/** Sizes of an inline reference chip: paddings, icon and the spacing between its parts. */
data class InlineChipParameters(val horizontalPadding: Dp, val verticalPadding: Dp, val iconSize: Dp, val elementSpacing: Dp)
