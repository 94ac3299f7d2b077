// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its hover-tracking modifier.
package org.jetbrains.jewel.foundation.modifier

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

/** Calls [onHover] with true when the pointer enters and false when it leaves. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onHover(onHover: (Boolean) -> Unit): Modifier =
  onPointerEvent(PointerEventType.Enter) { onHover(true) }.onPointerEvent(PointerEventType.Exit) { onHover(false) }
