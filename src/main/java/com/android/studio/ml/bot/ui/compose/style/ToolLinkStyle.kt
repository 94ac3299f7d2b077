package com.android.studio.ml.bot.ui.compose.style

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle

/** The style of file links in tool cards: the theme's link style. */
@Composable
fun rememberToolLinkStyle(): State<LinkStyle> = rememberUpdatedState(JewelTheme.linkStyle)
