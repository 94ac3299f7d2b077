/*
 * Renders a thought entry: if its markdown has non-blank text, a collapsible panel whose body
 * scrolls the markdown; otherwise only the icon-and-title row. The collapse flag starts true and
 * is kept with rememberSaveable, and an effect keyed on isActive collapses the panel again when
 * the thought goes from active to inactive. Optional tags add test tags to the scroll root and the
 * markdown item.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags
import com.google.studiobot.ui.MarkdownUiState
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown

import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

@Composable
fun Thought(
  isActive: Boolean,
  title: (Boolean) -> String,
  markdown: MarkdownUiState?,
  iconAndTitle: @Composable RowScope.(Boolean, String) -> Unit,
  modifier: Modifier = Modifier,
  tags: ThoughtTags? = null,
) {
  // Null markdown, null raw text or whitespace-only text all take the else branch, so no empty
  // panel is shown.
  if (markdown?.rawMarkdown?.isNotBlank() == true) {
    var collapsed by rememberSaveable { mutableStateOf(true) }
    // Seeded from the first isActive, so the effect's first run finds no transition and leaves
    // collapsed unchanged.
    var wasActive by rememberSaveable { mutableStateOf(isActive) }

    // Collapse the thought once it stops being active.
    LaunchedEffect(isActive) {
      if (!isActive && wasActive) {
        collapsed = true
      }
      // Recorded after the check so the next key change compares against it: true then false
      // collapses, false then true only updates this flag.
      wasActive = isActive
    }

    Column(modifier = modifier) {
      SimpleToolCallUi(
        title = { iconAndTitle(it, title(it)) },
        collapsed = collapsed,
        onCollapsedChange = { collapsed = it },
      ) {
        // Height is capped at 250dp; longer markdown scrolls inside the container.
        val scrollBaseModifier = Modifier.fillMaxWidth().heightIn(max = 250.dp)
        val scrollModifier =
          if (tags != null) scrollBaseModifier.testTag(tags.contentRoot) else scrollBaseModifier
        VerticallyScrollableContainer(modifier = scrollModifier) {
          Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            markdown?.let {
              val itemModifier =
                if (tags != null) {
                  // The single markdown item is tagged as section 0.
                  Modifier.fillMaxWidth().testTag(tags.sectionContent(0))
                } else {
                  Modifier.fillMaxWidth()
                }
              StudioBotMarkdown(markdown = it, modifier = itemModifier)
            }
          }
        }
      }
    }
  } else {
    // With no panel there is no collapse state, so the flag is fixed at true.
    Row(modifier = modifier.padding(start = 4.dp)) { iconAndTitle(true, title(true)) }
  }
}
