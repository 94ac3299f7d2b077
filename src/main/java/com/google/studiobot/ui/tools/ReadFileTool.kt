/*
 * Renders a file-read step in the agent timeline as either a one-line header or a collapsible
 * header with an image preview. ReadFileTool picks the form from the step state. Both forms reuse
 * HeaderFileInfo, which shows the optional file icon, a link with the file name (its tooltip is
 * the absolute path) and a line-range label. Clicking the link calls onNavigate with the step's
 * start line.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.style.rememberToolLinkStyle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.V2Bundle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Entry point for a read-file step; onNavigate receives a line number, which is -1 when the state
 * has no start line.
 */
@Composable
fun ReadFileTool(
  uiState: CustomToolUiState.ReadFile,
  onNavigate: (Int) -> Unit,
) {
  // The image is used only when imageFile is set, the step is not an error and its status is DONE.
  // A running or failed step shows the one-line header even if an image file is present.
  val file = uiState.imageFile?.takeIf { !uiState.isError && uiState.status == StepStatus.DONE }
  if (file == null) {
    // No image to preview: show only the single-line file header.
    ReadFileSingleLineToolCall(
      title = uiState.title,
      displayName = uiState.displayFileName,
      absolutePath = uiState.absolutePath,
      fileIcon = uiState.fileIcon,
      startLine = uiState.startLine,
      endLine = uiState.endLine,
      onNavigate = onNavigate,
    )
    // Returning here keeps the collapsible image layout below from being built when there is
    // nothing to preview.
    return
  }

  // Saved with rememberSaveable so the toggle survives recomposition and restored UI state; it
  // starts true and is flipped only through onCollapsedChange.
  var isCollapsed by rememberSaveable { mutableStateOf(true) }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SimpleToolCallUi(
      title = { collapsed ->
        ToolIconAndTitle(
          icon = AllIconsKeys.Actions.Preview,
          title = uiState.title,
          collapsed = collapsed,
          modifier = Modifier.weight(1f, fill = false),
        )
      },
      collapsed = isCollapsed,
      onCollapsedChange = { isCollapsed = it },
      after = {
        DisableSelection {
          // Passed in the after slot so the file link sits beside the title, and navigation is
          // bound to startLine, not to the image.
          HeaderFileInfo(
            displayFileName = uiState.displayFileName,
            absolutePath = uiState.absolutePath,
            fileIcon = uiState.fileIcon,
            startLine = uiState.startLine,
            endLine = uiState.endLine,
            onNavigate = { onNavigate(uiState.startLine) },
          )
        }
      },
      content = {
        AsyncImage(
          model = file,
          contentDescription = null,
          contentScale = ContentScale.Fit,
          modifier =
            Modifier.padding(horizontal = 8.dp)
              .heightIn(max = 240.dp)
              .testTag(LayoutTags.Timeline.Content.History.imageAttachment(file.path.hashCode()))
              .clip(RoundedCornerShape(12.dp)),
        )
      },
    )
  }
}

/**
 * Compact layout for steps with no previewable image. The title is always drawn collapsed because
 * this form has no content to expand.
 */
@Composable
private fun ReadFileSingleLineToolCall(
  title: String,
  displayName: String,
  absolutePath: String,
  fileIcon: KeyedIcon?,
  startLine: Int,
  endLine: Int,
  onNavigate: (Int) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SingleLineToolCall(modifier = Modifier) {
      ToolIconAndTitle(
        icon = AllIconsKeys.Actions.Preview,
        title = title,
        collapsed = true,
      )
      // DisableSelection keeps the file name and line label out of any text selection made across
      // the surrounding timeline.
      DisableSelection {
        HeaderFileInfo(
          displayName,
          absolutePath,
          fileIcon,
          startLine,
          endLine,
          onNavigate = { onNavigate(startLine) },
        )
      }
    }
  }
}

/**
 * Builds the file label row shared by both layouts; onNavigate takes no argument because callers
 * have already bound the line.
 */
@Composable
private fun HeaderFileInfo(
  displayFileName: String,
  absolutePath: String,
  fileIcon: KeyedIcon?,
  startLine: Int,
  endLine: Int,
  onNavigate: () -> Unit,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The icon and its 4 dp gap are both skipped when no icon is known, so the link starts flush
    // left.
    if (fileIcon != null) {
      KnownIcon(fileIcon, modifier = Modifier.size(16.dp))
      Spacer(modifier = Modifier.width(4.dp))
    }
    val linkStyle by rememberToolLinkStyle()
    Tooltip(
      tooltip = { Text(absolutePath) },
      content = { Link(text = displayFileName, onClick = onNavigate, style = linkStyle, textStyle = JewelTheme.typography.medium) },
    )
    // A startLine of -1 means no line is known, so the gap and the label are omitted entirely.
    if (startLine != -1) {
      Spacer(modifier = Modifier.width(4.dp))
      val lineText =
        if (startLine != endLine) {
          if (endLine != -1) {
            V2Bundle.message("sml.studiobot.v2.trajectory.readFile.lines", startLine, endLine)
          } else {
            V2Bundle.message("sml.studiobot.v2.trajectory.readFile.line.startAndOn", startLine)
          }
        } else {
          V2Bundle.message("sml.studiobot.v2.trajectory.readFile.line", startLine)
        }
      // Limited to one ellipsized line so a long label cannot wrap the header row.
      Text(
        lineText,
        color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor,
        style = JewelTheme.typography.medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}
