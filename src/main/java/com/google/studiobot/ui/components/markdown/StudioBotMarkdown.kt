/*
 * Renders chat markdown through Jewel's Markdown composable with a remembered custom block
 * renderer, and draws code blocks as bordered, horizontally scrollable boxes with an optional copy
 * button. StudioBotMarkdown builds styling from the current theme and the state's URL handler,
 * then passes the state's blocks and raw text to Jewel. StandaloneCodeBlockWithActions picks
 * between two layouts: a labelled header when the mime type has a display name, otherwise a side
 * column for the copy button. Both layouts delegate the text to CodeBlock, which shows plain code
 * until the highlighter produces styled text.
 */
package com.google.studiobot.ui.components.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.modifiers.endBorder
import com.google.studiobot.ui.MarkdownUiState

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun StudioBotMarkdown(
  markdown: MarkdownUiState,
  modifier: Modifier = Modifier,
  onCopyCode: ((code: String, language: String) -> Unit)? = null,
) {
  // Styling is rebuilt on every recomposition, and it is a key of the renderer's remember, so a
  // styling that compares unequal yields a fresh renderer.
  val markdownStyling =
    StudioBotMarkdownStyling.create(
      JewelTheme.markdownStyling,
      onUrlClick = markdown.onUrlClick,
    )
  val iconsByDestination = markdown.iconsByDestination
  // Keyed only on styling and the icon map; the copy callback is not a key, which is why it is
  // reassigned after this block.
  val blockRenderer =
    remember(markdownStyling, iconsByDestination) {
      V2CustomMarkdownBlockRenderer(
        markdownStyling = markdownStyling,
        iconsByDestination = markdown.iconsByDestination,
        onCopyCode = onCopyCode,
      )
    }
  // The renderer is remembered, so keep its copy callback up to date.
  blockRenderer.onCopyCode = onCopyCode

  // With renderEmptyDocument false, a document with no blocks draws nothing instead of an empty
  // container.
  Markdown(
    blocks = markdown.blocks,
    rawMarkdown = markdown.rawMarkdown,
    modifier = modifier,
    renderEmptyDocument = false,
    onUrlClick = markdown.onUrlClick,
    styling = markdownStyling,
    blockRenderer = blockRenderer,
  )
}

@Composable
internal fun StandaloneCodeBlockWithActions(
  code: String,
  mimeType: MimeType?,
  styling: MarkdownStyling.Code.Fenced,
  modifier: Modifier = Modifier,
  onCopy: (() -> Unit)?,
) {
  // Background and border colours are fixed per light or dark theme rather than taken from the
  // passed styling.
  val isDarkTheme = JewelTheme.isDark

  val shape = RoundedCornerShape(6.dp)
  val backgroundColor = if (isDarkTheme) Color(0xFF1E1F22) else Color.White
  val borderColor = if (isDarkTheme) Color(0xFF4E5157) else Color(0xFFC9CCD6)
  val borderWidth = 1.dp
  // A null mime type, or one whose display name is empty, gives an empty label, which selects the
  // side-button layout below.
  val mime = mimeType?.base()?.displayName() ?: ""

  if (mime.isNotEmpty()) {
    Column(
      modifier.fillMaxWidth().background(backgroundColor, shape).border(borderWidth, borderColor, shape)
    ) {
      // Header row: the bold language label sits at the start and the weighted spacer pushes the
      // copy button to the far end.
      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(mime, fontWeight = FontWeight.Bold, style = styling.infoTextStyle)
        Spacer(Modifier.weight(1f))
        if (onCopy != null) {
          Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
          ) {
            IconActionButton(
              key = AllIconsKeys.Actions.Copy,
              contentDescription = "Copy",
              onClick = onCopy,
            ) {
              Text("Copy")
            }
          }
        }
      }
      // The divider reuses the border colour so the header reads as part of the same box.
      Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), color = borderColor)
      HorizontallyScrollableContainer(Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.padding(styling.padding)) { CodeBlock(code, mimeType) }
      }
    }
  } else {
    // Unlabelled layout: the code takes all remaining width through weight(1f), leaving the copy
    // column only the width it needs.
    Row(
      modifier = modifier.fillMaxWidth().background(backgroundColor, shape).border(borderWidth, borderColor, shape),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The end border is drawn only when a copy button follows, so a block without one has no
      // stray separator.
      HorizontallyScrollableContainer(
        if (onCopy != null) Modifier.weight(1f).endBorder(borderWidth, borderColor)
        else Modifier.weight(1f)
      ) {
        Box(modifier = Modifier.padding(styling.padding)) { CodeBlock(code, mimeType) }
      }
      if (onCopy != null) {
        Column(
          modifier = Modifier.padding(4.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          IconActionButton(
            key = AllIconsKeys.Actions.Copy,
            contentDescription = "Copy",
            onClick = onCopy,
          ) {
            Text("Copy")
          }
        }
      }
    }
  }
}

@Composable
private fun CodeBlock(code: String, mimeType: MimeType?) {
  val highlighter = LocalCodeHighlighter.current
  // Remembering the flow on code, mime type and highlighter keeps it from restarting on each
  // recomposition; the initial value is the plain code, so text appears before the first
  // highlighted result arrives.
  val highlightedCode =
    remember(code, mimeType, highlighter) { highlighter.highlight(code, mimeType) }
      .collectAsState(AnnotatedString(code))
  val highlightedCodeValue = highlightedCode.value
  // An empty highlighted result falls back to the raw code, e.g. code "val x = 1" still shows "val
  // x = 1" if the highlighter emits an empty string.
  val content =
    if (highlightedCodeValue.isEmpty()) AnnotatedString(code) else highlightedCodeValue
  // Focus is disabled so the code text is skipped in keyboard traversal, and the hover icon is
  // forced to the default arrow for the text and its descendants.
  Text(
    text = content,
    modifier = Modifier.focusProperties { canFocus = false }.pointerHoverIcon(PointerIcon.Default, true),
    style = JewelTheme.editorTextStyle,
  )
}
