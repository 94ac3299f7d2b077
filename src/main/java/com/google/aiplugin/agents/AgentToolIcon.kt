package com.google.aiplugin.agents

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.ui.tools.toolIconKey

/** The icon a tool call's card shows for its [ToolIconEnum]. */
data class AgentToolIcon(val icon: KeyedIcon)

fun ToolIconEnum.toIcon(): AgentToolIcon = AgentToolIcon(KeyedIcon(toolIconKey(this)))
