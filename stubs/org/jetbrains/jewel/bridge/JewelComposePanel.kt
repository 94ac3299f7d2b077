// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its bridge to Swing, a Swing panel showing Compose content.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import javax.swing.JComponent

/** A Swing component that shows [content]. */
fun JewelComposePanel(content: @Composable () -> Unit): JComponent = ComposePanel().apply { setContent(content) }
