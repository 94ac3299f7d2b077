package com.android.studio.ml.journeys

import com.android.studio.ml.journeys.view.compose.KeyShortcut
import org.jetbrains.jewel.ui.icon.IconKey

/** An entry of a journey row's context menu; its [shortcut] also triggers it from the keyboard. */
data class JourneyMenuItemData(
  val icon: IconKey,
  val label: String,
  val shortcut: KeyShortcut?,
  val onClick: () -> Unit,
  val enabled: Boolean,
  val showDividerBefore: Boolean = false,
)
