package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/** A tool card with [icon] and [title] whose body, [content], shows when expanded ([collapsed] false keeps it so). */
@Composable
internal fun ToolCard(icon: IconKey, title: String, collapsed: Boolean? = null, content: @Composable () -> Unit) {
  SimpleToolCallUi(
    title = { collapsed -> ToolIconAndTitle(icon = icon, title = title, collapsed = collapsed, modifier = Modifier.weight(1f)) },
    collapsed = collapsed,
  ) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) { content() }
  }
}

/** A line of monospaced text in a tool card. */
@Composable
internal fun ToolCardLine(text: String, modifier: Modifier = Modifier) {
  Text(text, style = JewelTheme.editorTextStyle, modifier = modifier)
}
