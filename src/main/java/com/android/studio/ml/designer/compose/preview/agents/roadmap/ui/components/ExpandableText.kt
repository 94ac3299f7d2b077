/*
 * Shows text clamped to two lines with an ellipsis, plus a link underneath that switches between
 * the clamped and the full text. Whether the link shows is decided from the text's layout result,
 * so text that fits in two lines gets no link.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.StudioGeminiBundle

@Composable
internal fun ExpandableText(text: String, style: RoadmapTextStyle, modifier: Modifier = Modifier) {
  var isExpanded by remember { mutableStateOf(false) }
  // Set only from the layout callback, so the link first appears after the text has been laid out
  // once.
  var showToggle by remember { mutableStateOf(false) }

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Expanded text has no line limit and never overflows, so lineCount > 2 keeps "show less"
    // visible; five-line text shows the link both collapsed (overflow) and expanded (5 > 2).
    RoadmapText(
      text = text,
      style = style,
      maxLines = if (isExpanded) Int.MAX_VALUE else 2,
      overflow = TextOverflow.Ellipsis,
      onTextLayout = { layout ->
        showToggle = layout.hasVisualOverflow || (isExpanded && layout.lineCount > 2)
      },
    )
    if (showToggle) {
      // Clicking flips isExpanded, which changes maxLines and triggers a fresh layout that updates
      // showToggle.
      RoadmapText(
        text =
          if (isExpanded) StudioGeminiBundle.message("designer.ml.roadmap.sidebar.show.less")
          else StudioGeminiBundle.message("designer.ml.roadmap.sidebar.read.more"),
        style = RoadmapTextStyle.Link,
        modifier = Modifier.padding(top = 2.dp).handClickable { isExpanded = !isExpanded },
      )
    }
  }
}
