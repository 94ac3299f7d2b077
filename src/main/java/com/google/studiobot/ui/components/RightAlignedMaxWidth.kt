package com.google.studiobot.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** [content] at the end of the row, at most [maxFractionOfParentWidth] of the parent's width. */
@Composable
fun RightAlignedMaxWidth(maxFractionOfParentWidth: Float, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  BoxWithConstraints(modifier.fillMaxWidth()) {
    Box(Modifier.align(Alignment.CenterEnd).widthIn(max = maxWidth * maxFractionOfParentWidth)) { content() }
  }
}
