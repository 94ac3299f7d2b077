/*
 * Renders a model's thought log as a collapsible panel of titled markdown sections in the chat
 * timeline. ThoughtUi shows just the title row until at least one section has a non-blank header
 * or text, then wraps the sections in a SimpleToolCallUi whose collapsed flag it keeps in saveable
 * state. A LaunchedEffect keyed on isActive folds the panel again when isActive turns false. Each
 * section is drawn by ThoughtSection, and test tags are attached only when a ThoughtTags is given.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.tools.adtui.compose.InfoMarkdown

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Internal Composable that renders the actual Thought Log UI.
 */
@Composable
internal fun ThoughtUi(
  isActive: Boolean,
  title: (isExpanded: Boolean) -> String,
  sections: List<ThoughtSectionData>,
  iconAndTitle: @Composable RowScope.(isExpanded: Boolean, title: String) -> Unit,
  onUrlClick: (url: String) -> Unit,
  modifier: Modifier = Modifier,
  tags: ThoughtTags? = null,
) {
  // A section counts as content if its header or its markdown is non-blank; a list whose only
  // section has a null header and text "  " gives false, so only the title row is drawn.
  val hasContent = sections.any { !it.header.isNullOrBlank() || it.markdownText.isNotBlank() }

  if (hasContent) {
    // The collapsed state is kept here; it starts collapsed.
    var isCollapsed by rememberSaveable { mutableStateOf(true) }
    // Starting this at the current isActive means the effect's first run sees no change and never
    // collapses on its own.
    var wasActive by rememberSaveable { mutableStateOf(isActive) }

    // This effect handles the transition from "active" to "finished".
    // It ensures the stream will automatically collapse when the model finishes thinking.
    LaunchedEffect(isActive) {
      // Only a true-to-false change collapses; a false-to-true change leaves the user's chosen
      // state alone.
      if (!isActive && wasActive) {
        isCollapsed = true // Auto-hide
      }
      wasActive = isActive
    }

    Column(modifier = modifier) {
      SimpleToolCallUi(
        title = { isCollapsed -> iconAndTitle(isCollapsed, title(isCollapsed)) },
        collapsed = isCollapsed,
        onCollapsedChange = { isCollapsed = it },
      ) {
        // Capping the height at 250 dp makes long thought logs scroll inside the container instead
        // of stretching the timeline.
        val scrollContainerModifier = Modifier.fillMaxWidth().heightIn(max = 250.dp).let {
          if (tags != null) it.testTag(tags.contentRoot) else it
        }
        VerticallyScrollableContainer(
          modifier = scrollContainerModifier,
        ) {
          Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // The index is what keeps each section's test tags distinct, such as those for section
            // 0 and section 1.
            sections.forEachIndexed { index, section ->
              ThoughtSection(
                section = section,
                index = index,
                onUrlClick = onUrlClick,
                tags = tags
              )
            }
          }
        }
      }
    }
  } else {
    // If there is no content yet, show only the header.
    Row(modifier = modifier.padding(start = 4.dp)) { iconAndTitle(true, title(true)) }
  }
}

/**
 * Draws one section: an optional medium-weight header above its markdown body, both in the tool
 * foreground colour. The colour is set through LocalContentColor, and the markdown reads it back
 * from there.
 */
@Composable
private fun ThoughtSection(
  section: ThoughtSectionData,
  index: Int,
  onUrlClick: (url: String) -> Unit,
  tags: ThoughtTags? = null,
) {
  CompositionLocalProvider(
    LocalContentColor provides
      StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .let { if (tags != null) it.testTag(tags.sectionRoot(index)) else it },
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The header is skipped when null or blank, but the markdown body is always drawn, even when
      // its text is blank.
      if (!section.header.isNullOrBlank()) {
        Text(
          text = section.header,
          modifier = if (tags != null) Modifier.testTag(tags.sectionHeader(index)) else Modifier,
          fontWeight = FontWeight.Medium,
        )
      }
      InfoMarkdown(
        infoContent = section.markdownText,
        modifier = if (tags != null) Modifier.testTag(tags.sectionContent(index)) else Modifier,
        textColor = LocalContentColor.current,
        onUrlClick = onUrlClick,
      )
    }
  }
}
