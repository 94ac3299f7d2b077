package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel

/** A Swing panel showing [content], sized by its content (its preferred size is what the content measures). */
fun DynamicSizeComposePanel(content: @Composable () -> Unit): ComposePanel = ComposePanel().apply { setContent(content) }
