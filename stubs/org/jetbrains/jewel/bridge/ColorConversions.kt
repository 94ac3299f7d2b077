// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its bridge's conversion of Swing colours to Compose colours.
package org.jetbrains.jewel.bridge

import androidx.compose.ui.graphics.Color

/** The same colour in Compose; null gives Color.Unspecified. */
fun java.awt.Color?.toComposeColorOrUnspecified(): Color = this?.let { Color(it.red, it.green, it.blue, it.alpha) } ?: Color.Unspecified
