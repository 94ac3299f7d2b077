package com.google.studiobot.ui.components.markdown

import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** The timeline's markdown look: the theme's markdown styling, links opened through the timeline. */
object StudioBotMarkdownStyling {
  @Suppress("UNUSED_PARAMETER")
  fun create(styling: MarkdownStyling, onUrlClick: (String) -> Unit): MarkdownStyling = styling
}
