package com.android.studio.ml.bot.ui.compose.timeline.messages

/** One section of a model's thought: its bold [header], if any, and its Markdown text. */
data class ThoughtSectionData(val header: String?, val markdownText: String)
