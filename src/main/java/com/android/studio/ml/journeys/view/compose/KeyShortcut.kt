package com.android.studio.ml.journeys.view.compose

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key

/** A key with its modifiers, as the journey editor binds it; [text] is how menus show it. */
data class KeyShortcut(val key: Key, val shift: Boolean = false, val alt: Boolean = false, val text: String) {
  fun isKeyDown(event: KeyEvent): Boolean =
    event.key == key && event.isShiftPressed == shift && event.isAltPressed == alt && !event.isCtrlPressed && !event.isMetaPressed
}
