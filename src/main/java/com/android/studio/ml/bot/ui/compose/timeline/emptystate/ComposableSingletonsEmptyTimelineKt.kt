package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.runtime.Composable

import icons.SmlIconsCompose

import org.jetbrains.jewel.ui.component.Icon

/** Holds the cached composable lambdas of the empty timeline. */
internal object ComposableSingletonsEmptyTimelineKt {

  // Provider icon shown in the empty timeline.
  internal val providerIcon: @Composable () -> Unit = {
    Icon(key = SmlIconsCompose.aiStudioProvider, contentDescription = null)
  }

}
