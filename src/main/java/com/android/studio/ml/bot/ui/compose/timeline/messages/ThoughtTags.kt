package com.android.studio.ml.bot.ui.compose.timeline.messages

/** Test tags of one thought block: its title, its scrolling body and each section of it. */
class ThoughtTags(private val prefix: String) {
  val title: String
    get() = "$prefix.title"

  val contentRoot: String
    get() = "$prefix.content"

  fun sectionContent(index: Int): String = "$prefix.content.$index"

  fun sectionRoot(index: Int): String = "$prefix.section.$index"

  fun sectionHeader(index: Int): String = "$prefix.section.$index.header"
}
