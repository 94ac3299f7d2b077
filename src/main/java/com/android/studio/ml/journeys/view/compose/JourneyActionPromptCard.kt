/*
 * Renders one editable action row of a Journey editor with Compose and Jewel: a line number, a
 * test status icon, an invisible divider whose x position is reported back in Dp, a drag handle or
 * an equal-sized spacer, an auto-sizing prompt text area, a context menu button and, optionally, a
 * thumbnail of the latest screenshot. The single FocusRequester passed in is attached to the text
 * area, and the drag handle and the menu button both call requestFocus on it, so clicking either
 * moves focus to the prompt. Menu, popup and focus flags are kept as remembered local state inside
 * each helper. The line number column is sized by measuring a run of zeros as long as the digit
 * count of the total line count, so every row's text starts at the same x.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.composableutils.HeightAutoSizingTextArea
import com.android.studio.ml.journeys.view.composableutils.ShowOrHideComponentWithSpace
import com.android.studio.ml.journeys.view.composableutils.TextLayoutResultProvider
import com.android.studio.ml.journeys.view.composableutils.insetBorderForDebugging
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.Carousel
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneyScreenshot
import com.android.tools.idea.testartifacts.instrumented.testsuite.view.JourneysResultsViewCompact
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.rememberPopupPositionProviderAtFixedPosition
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle
import org.jetbrains.jewel.ui.util.isDark

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10

/**
 * A single editable action row in the Journey editor.
 *
 * The row shows, from start to end:
 * - the line number and the test result icon,
 * - a vertical divider whose offset is reported through `onVerticalDividerOffsetMeasured`,
 * - a drag handle (or a spacer of the same size),
 * - the editable action prompt text,
 * - a context menu button,
 * - optionally a thumbnail of the last test screenshot.
 */
@Composable
public fun JourneyActionPromptCard(
  modifier: Modifier = Modifier,
  journeyEditorStyling: JourneyEditorStyling,
  textState: TextFieldState,
  testStatus: TestStatus,
  actionPromptIndex: Int? = null,
  actionPromptCount: Int? = null,
  showTestScreenshot: Boolean = false,
  artifactsList: List<JourneyActionArtifacts> = emptyList(),
  focusRequester: FocusRequester,
  isHovered: Boolean,
  hasFocus: Boolean,
  isDraggable: Boolean,
  menuItems: List<JourneyMenuItemData>?,
  onVerticalDividerOffsetMeasured: (Dp) -> Unit = {},
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null,
) {
  val log = Logger.getInstance("JourneyActionPromptCard").withPrefix(
    mapOf("actionPromptIndex" to (actionPromptIndex?.toString() ?: "<none>"))
  )
  // The message lambda only runs when trace logging is enabled for this logger.
  log.trace {
    "Composing: actionPromptIndex=$actionPromptIndex, actionPromptCount=$actionPromptCount, " +
    "textState=$textState"
  }

  val rowTopPadding = 3.dp
  val rowBottomPadding = 3.dp
  // Icons get one dp more top padding than the row's text parts.
  val rowTopIconPadding = 4.dp
  Row(
    modifier = modifier
      .fillMaxWidth()
      .insetBorderForDebugging()
      .let {
        // Focused rows get the focus background; this and the next step cannot both apply, because
        // the error background also requires that the row is not focused.
        if (hasFocus) {
          it.background(journeyEditorStyling.actionCard.backgroundColorWhenFocussed)
        } else it
      }
      .let {
        // An unfocused row with an empty prompt is flagged with the error background; once the row
        // is focused again, the focus color wins.
        if (!hasFocus && textState.text.isEmpty()) {
          it.background(journeyEditorStyling.actionCard.emptyPromptErrorBackgroundColor)
        } else it
      }
      .testTag("JourneyEditor.action.root"),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The UI is 1-based and null values fall back to the first row of one; for example, index 4 of
    // 12 shows "5" in a column as wide as "00".
    LineNumber(
      modifier = Modifier
        .padding(
          start = 4.dp,
          top = rowTopPadding,
          end = 4.dp,
          bottom = rowBottomPadding,
        )
        .alignByBaseline()
        .insetBorderForDebugging(),
      journeyEditorStyling = journeyEditorStyling,
      lineNumber = ((actionPromptIndex ?: 0) + 1),  // 1-based UI index
      totalLineCount = actionPromptCount ?: 1,
    )

    TestResultIcon(
      modifier = Modifier
        .padding(start = 0.dp, top = rowTopIconPadding, end = 4.dp)
        .alignByBaseline()
        .insetBorderForDebugging(),
      testStatus = testStatus,
    )

    val localDensity = LocalDensity.current
    // The divider's color has alpha 0, so it is never visible but still takes 1dp and is laid out,
    // which lets its position be measured.
    Divider(
      orientation = Orientation.Vertical,
      modifier = Modifier
        .background(Color.Transparent)
        .onGloballyPositioned { coordinates ->
          onVerticalDividerOffsetMeasured(with(localDensity) {
            // positionInParent is in pixels relative to the Row, so it is converted with the
            // current density before being reported; it is reported again on each layout pass.
            coordinates.positionInParent().x.toDp()
          })
        }
        .insetBorderForDebugging(),
      color = journeyEditorStyling.actionCard.verticalDividerColor.copy(alpha = 0f),
      thickness = 1.dp,
    )

    // The handle appears only while the pointer is over a draggable row.
    DragDropIconOrSpacer(
      modifier = Modifier
        .padding( top = rowTopIconPadding)
        .background(Color.Transparent)
        .alignByBaseline()
        .insetBorderForDebugging(),
      // Should we show the drag/drop icon for this prompt or just a spacer
      showDragDropIcon = isHovered && isDraggable,
      focusRequester = focusRequester,
    )

    // Weight 1 with fill gives the text area all width left over by the fixed-size siblings, but
    // never less than 100dp.
    ActionPromptText(
      modifier = Modifier
        .weight(fill = true, weight = 1f)
        .background(Color.Transparent)
        .alignByBaseline()
        .widthIn(min = 100.dp)
        .testTag("JourneyEditor.action.textInput")
        .insetBorderForDebugging(),
      textState = textState,
      focusRequester = focusRequester,
      onTextLayout = onTextLayout,
    )

    // The menu button is offered only on draggable rows, and then only while the row is focused or
    // hovered.
    ContextMenu(
      modifier = Modifier
        .padding(top = rowTopIconPadding, end = 16.dp)
        .insetBorderForDebugging()
        .alignByBaseline(),
      showIcon = (hasFocus || isHovered) && isDraggable,
      focusRequester = focusRequester,
      menuItems = menuItems,
    )

    // Both the flag and a non-empty list are required; the thumbnail itself still draws nothing if
    // no artifact carries a screenshot.
    if (showTestScreenshot && artifactsList.isNotEmpty()) {
      ScreenshotThumbnail(
        modifier = Modifier
          .align(Alignment.CenterVertically)
          .padding(top = 2.dp, end = 20.dp)
          .alignByBaseline(),
        artifacts = artifactsList)
    }
  }
}

@Composable
private fun DragDropIconOrSpacer(
  modifier: Modifier = Modifier,
  showDragDropIcon: Boolean,
  focusRequester: FocusRequester,
) {
  // Icon and spacer share this 16dp box, so toggling hover does not shift the prompt text
  // sideways.
  val baseModifier = modifier
    .size(16.dp)
    .padding(end = 0.dp)
  // Show the icon (when hovering) or an invisible spacer
  when (showDragDropIcon) {
    true -> {
      // A click does not start a drag; it only moves focus to the row's text area.
      IconButton(
        modifier = baseModifier
          .testTag("JourneyEditor.action.dragAndDrop"),
        // Clicking only requests focus
        onClick = {
          focusRequester.requestFocus()
        },
        style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
      ) {
      }
    }
    false -> {
      // A spacer of the same size keeps the text box aligned
      Spacer(modifier = baseModifier)
    }
  }
}

@Composable
private fun ContextMenu(
  modifier: Modifier = Modifier,
  showIcon: Boolean,
  focusRequester: FocusRequester,
  menuItems: List<JourneyMenuItemData>?,
) {
  // Remembered per card, so each row opens and closes its own menu.
  var expanded by remember { mutableStateOf(false) }

  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart,
  ) {
    ShowOrHideComponentWithSpace(
      showIcon,
      Modifier.size(16.dp)
    ) {
      // The popup is composed only while expanded; dismissing it clears the flag, which removes it
      // on the next composition.
      if (expanded) {
        PopupMenu(
          modifier = Modifier
                      .padding(horizontal=12.dp, vertical=8.dp)
                      .testTag("JourneyEditor.action.contextMenu.popUp"),
          horizontalAlignment = Alignment.End,
          properties = PopupProperties(focusable = false),
          onDismissRequest = { expanded = false; true },
        ) {
          // A null item list yields an empty popup rather than no popup.
          menuItems?.forEach {
            // A separator goes before items that ask for one, so the list can be split into groups.
            if (it.showDividerBefore) {
              separator()
            }
            // Items are never shown as selected; enabled state and click handler come straight
            // from the item data.
            selectableItem(selected = false, onClick = it.onClick, enabled = it.enabled) {
              ActionMenuItem(it.icon, it.label, it.shortcut?.text, it.enabled)
            }
          }
        }
      }

      // The button itself is not focusable, so a click leaves focus with the text area that it
      // requests first, and only then opens the menu.
      IconButton(
        modifier = Modifier
                    .size(16.dp)
                    .testTag("JourneyEditor.action.contextMenu.button"),
        focusable = false,
        style = ComposeJourneysUtil.rememberBorderlessIconButtonStyle(),
        onClick = remember(focusRequester) {
          {
            focusRequester.requestFocus()
            expanded = true
          }
        },
      ) {
      }
    }
  }
}

@Composable
private fun ActionMenuItem(key: IconKey, menuText: String, placeholderText: String? = null, isEnabled: Boolean) {
  // Menu text and an optional placeholder are laid out in a row.
  Row(
    modifier = Modifier
                  .size(250.dp, 24.dp)
                  .padding(horizontal=8.dp, vertical=4.dp),
    verticalAlignment = Alignment.Top
  ) {
    // No content description is given, so the label text is what describes the item.
    Icon(modifier = Modifier.padding(end=6.dp), key = key, contentDescription =  null)

    // The text color is set explicitly; disabled items use the placeholder color.
    // Menu Text has weight 1 - breaks up text vertically when multiple lines
    val textColor = when (isEnabled) {
      true -> JewelTheme.defaultTextStyle.color
      false -> JewelTheme.textFieldStyle.colors.placeholder
    }
    Text(
      modifier = Modifier.widthIn(min = 108.dp).weight(1f),
      text = menuText,
      color = textColor,
    )
    // Shortcut text, when the item has one, is drawn after the label in the placeholder color.
    if (placeholderText != null) {
      Text(
        color = JewelTheme.textFieldStyle.colors.placeholder,
        text = placeholderText,
      )
    }
  }
}

@Composable
private fun ActionPromptText(
  modifier: Modifier = Modifier,
  textState: TextFieldState,
  focusRequester: FocusRequester,
  onTextLayout: ((TextLayoutResultProvider) -> Unit)? = null,
) {
  // null until the first focus event
  var hasFocus by remember { mutableStateOf<Boolean?>(null) }

    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top),
      horizontalAlignment = Alignment.Start
    ) {
      // Height is clamped between 16 and 200 dp; size changes animate with a very stiff spring
      // anchored at bottom center, and the shared requester is attached here so the other buttons
      // can focus this field.
      HeightAutoSizingTextArea(
        state = textState,
        modifier = Modifier
          .heightIn(min = 16.dp, max = 200.dp)
          .widthIn(min = 30.dp)
          .animateContentSize(
            animationSpec = spring(stiffness=10000.0f),
            alignment = Alignment.BottomCenter)
          .focusRequester(focusRequester = focusRequester)
          .onFocusChanged { hasFocus = it.hasFocus },
        style = ComposeJourneysUtil.rememberBorderlessTextAreaStyle(),
        placeholder = {
            // Show a hint unless the field has lost focus; an empty prompt also gets an error background
            when (hasFocus) {
              // Both true and null show the hint, so a fresh row that has never had a focus event
              // shows guidance rather than the error wording.
              true, null -> Text(text = "Write an action or assertion such as \"tap on.. \" or \"verify that ...\"", fontStyle = FontStyle.Italic)
              // After focus is lost, the wording switches, matching the error background the card
              // shows for an empty unfocused prompt.
              false -> Text(text = "Write a valid action, or delete this line", fontStyle = FontStyle.Italic)
            }
        },
        onTextLayout = { layoutResult ->
          onTextLayout?.invoke(TextLayoutResultProvider { layoutResult() })
        },
      )
    }
}

@Composable
private fun ScreenshotThumbnail(
  modifier: Modifier = Modifier,
  artifacts: List<JourneyActionArtifacts> = emptyList(),
) {
  // Takes the screenshot of the last artifact that has one; if none does, nothing is drawn.
  val image = artifacts.mapNotNull { it.screenshotImage }.lastOrNull()
  if (image != null) {
    // Remembered only while an image exists, since this state lives inside the branch that checks
    // for one.
    var showPopup by remember { mutableStateOf(false ) }

    Box(
      modifier = modifier,
      contentAlignment = Alignment.TopStart
    ) {
      // The thumbnail is capped at 20 by 20 dp, and clicking it toggles the results popup open or
      // closed.
      JourneyScreenshot(
        modifier = Modifier.heightIn(max = 20.dp).widthIn(max = 20.dp).clickable { showPopup = !showPopup},
        image = image,
      )

      if (showPopup) {
        // The popup gets the whole artifact list, including entries that have no screenshot.
        ResultsPopup(
          artifacts = artifacts,
          onDismissRequest = { showPopup = false })
      }
    }
  }
}

@Composable
private fun ResultsPopup(
  artifacts: List<JourneyActionArtifacts> = emptyList(),
  onDismissRequest: ()->Unit) {
  val density = LocalDensity.current

  // Offset works in pixels, so the 16dp vertical shift is converted with the current density
  // before positioning the popup.
  Popup(
    popupPositionProvider = rememberPopupPositionProviderAtFixedPosition(
      offset = Offset(x = 0f, y = with(density) { 16.dp.toPx() }),
      popupEdgeAlignment = Alignment.BottomStart
    ),
    properties = PopupProperties(focusable = false),
    onDismissRequest = onDismissRequest
  ) {
    val style = JewelTheme.popupContainerStyle
    // Content inside follows dark mode when the popup container background is dark, regardless of
    // the surrounding theme.
    OverrideDarkMode(style.colors.background.isDark()) {
      val shape = RoundedCornerShape(style.metrics.cornerSize)
      // Only an ambient shadow is drawn, since the spot color is transparent; the popup is capped
      // at 500 by 250 dp.
      Box(
        modifier = Modifier
                      .shadow(
                        elevation = style.metrics.shadowSize,
                        shape = shape,
                        ambientColor = style.colors.shadow,
                        spotColor = Color.Transparent,
                      )
                      .background(shape = shape, color = style.colors.background)
                      .border(shape = shape, color = style.colors.border, width = 0.5.dp)
                      .widthIn(max=500.dp)
                      .heightIn(max=250.dp),
      ) {
        // One carousel page is created for each artifact.
        Carousel(
          Modifier.fillMaxSize(),
          artifacts.size,
          rememberLazyListState(),
          null,
          1,
        ) { index ->
          val artifact = artifacts[index]
          // Each page shows one artifact together with its position and the total count.
          JourneysResultsViewCompact(
            Modifier.fillMaxHeight(),
            artifact,
            index,
            artifacts.size,
            null,
            false,
          )
        }
      }
    }
  }
}

@Composable
private fun LineNumber(modifier: Modifier, journeyEditorStyling: JourneyEditorStyling, lineNumber: Int, totalLineCount: Int) {
  // For example, 12 rows give 2 digits and 100 rows give 3.
  val maxDigitCount = countDigitsByLog(totalLineCount) // digits in totalLineCount
  val lineNumberFontStyle = JewelTheme.editorTextStyle.copy(color = journeyEditorStyling.actionCard.lineNumbersColor)
  // Width fits the widest line number ('0' repeated); the text is right-aligned
  val textWidth = measureTextWidth("0".repeat(maxDigitCount), lineNumberFontStyle)
  Text(
    modifier = modifier.width(textWidth),
    text = lineNumber.toString(),
    textAlign = TextAlign.End,
    style = lineNumberFontStyle,
    )
}

/**
 * Counts decimal digits with a base 10 logarithm; zero is handled first because its logarithm is
 * undefined, and negative input is counted by its absolute value.
 */
fun countDigitsByLog(number: Int): Int {
  if (number == 0) {
    return 1
  }
  // For example, 9 gives floor(0.95) + 1 = 1, 10 gives 1 + 1 = 2, and 999 gives floor(2.9996) + 1
  // = 3.
  return floor(log10(abs(number).toDouble())).toInt() + 1
}

@Composable
fun measureTextWidth(
  text: String,
  style: TextStyle,
): Dp {
  // The measurer is remembered, but the measurement below runs again on every composition.
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  // Only the maximum width is bounded, at 300dp in pixels, so longer text is limited to that width
  // while height stays free.
  val constraints = Constraints(maxWidth = with(density) { 300.dp.roundToPx() })
  val textLayoutResult = textMeasurer.measure(
    text = AnnotatedString(text),
    style = style,
    constraints = constraints
  )
  // Convert the pixel width from TextLayoutResult to Dp
  return with(density) { textLayoutResult.size.width.toDp() }
}
