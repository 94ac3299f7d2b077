// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its colour helpers.
package org.jetbrains.jewel.ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** True for a colour dark enough that light text reads on it. */
fun Color.isDark(): Boolean = luminance() < 0.5f
