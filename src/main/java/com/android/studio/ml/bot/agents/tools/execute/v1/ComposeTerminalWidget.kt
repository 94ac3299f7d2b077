package com.android.studio.ml.bot.agents.tools.execute.v1

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.intellij.openapi.util.SystemInfo
import com.jediterm.core.compatibility.Point
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.emulator.ColorPaletteImpl
import com.jediterm.terminal.model.SelectionUtil
import com.jediterm.terminal.model.TerminalTextBuffer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.typography
import kotlin.math.floor
import kotlin.math.roundToInt

/** Semantic key exposing the terminal scroll origin. */
val TerminalScrollOriginKey = SemanticsPropertyKey<Int>("TerminalScrollOrigin")

/** Semantic key exposing whether the terminal has a selection. */
val TerminalHasSelectionKey = SemanticsPropertyKey<Boolean>("TerminalHasSelection")

/** Semantic key exposing the terminal history lines count. */
val TerminalHistoryLinesKey = SemanticsPropertyKey<Int>("TerminalHistoryLines")

// Configuration constants for JediTerm renderer and connection states.
private const val MAX_HISTORY_LINES = 1000
private const val CURSOR_BLINK_MILLIS = 500L
private const val SCROLL_SENSITIVITY = 0.05f

// Padding within the terminal canvas surface.
private const val TERMINAL_INSET_X = 4f
private const val TERMINAL_INSET_Y = 2f

private const val TERMINAL_CONTROL_CHARACTERS_ENABLED = true

/**
 * Resizable Jewel-compliant Terminal Compose Widget for agents Tool Execution Panel UI (v1).
 * Creates and connects its own terminal state and forwards the remaining parameters.
 */
@Composable
fun ComposeTerminalWidget(
  ttyConnector: TtyConnector,
  modifier: Modifier = Modifier,
  columns: Int = 80,
  lines: Int = 24,
  isProcessRunning: Boolean = true,
  interactive: Boolean = true,
  blinkEnabled: Boolean = true,
  onStatusMessage: (String?) -> Unit = {},
) {
  // Changing the connector or the requested size creates a fresh state; the effect below disposes
  // the old one.
  val terminalState = remember(ttyConnector, columns, lines) { TerminalState(columns, lines) }

  val isDark = JewelTheme.isDark
  LaunchedEffect(isDark) { terminalState.updateTheme() }

  // Keyed on both, so the previous state is disposed before a new state or connector is connected.
  DisposableEffect(terminalState, ttyConnector) {
    terminalState.connect(ttyConnector)
    onDispose { terminalState.dispose() }
  }

  // Forward exactly as configured; requestFocus keeps its default.
  ComposeTerminalWidget(
    terminalState = terminalState,
    ttyConnector = ttyConnector,
    modifier = modifier,
    isProcessRunning = isProcessRunning,
    interactive = interactive,
    blinkEnabled = blinkEnabled,
    onStatusMessage = onStatusMessage,
  )
}

/**
 * Resizable Jewel-compliant Terminal Compose Widget.
 * Incorporates fallback typography, proper color palettes and native key handlers for desktop.
 */
@Composable
fun ComposeTerminalWidget(
  terminalState: TerminalState,
  ttyConnector: TtyConnector,
  modifier: Modifier = Modifier,
  isProcessRunning: Boolean = true,
  interactive: Boolean = true,
  blinkEnabled: Boolean = true,
  requestFocus: Boolean = interactive,
  onStatusMessage: (String?) -> Unit = {},
) {
  // 1. Resolve fonts, colors, and theme specifications from Jewel and Studio Bot Compose UI.
  val smallStyle = JewelTheme.typography.small
  // Console font at the small style's size and line height.
  val textStyle =
    JewelTheme.typography.consoleTextStyle.copy(
      fontSize = smallStyle.fontSize,
      lineHeight = smallStyle.lineHeight,
    )

  val codeBlockColors = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk
  val backgroundColor = codeBlockColors.backgroundColor
  // Falls back to the theme content color when the console style leaves color unspecified.
  val foregroundColor = textStyle.color.takeIf { it != Color.Unspecified } ?: JewelTheme.contentColor
  val padding = codeBlockColors.padding

  val isDark = JewelTheme.isDark
  val textMeasurer = rememberTextMeasurer(cacheSize = 1024)
  val focusRequester = remember { FocusRequester() }
  val clipboard = LocalClipboard.current
  val coroutineScope = rememberCoroutineScope()
  val viewConfiguration = LocalViewConfiguration.current
  val density = LocalDensity.current
  val colorPalette = remember(isDark) {
    if (SystemInfo.isWindows) ColorPaletteImpl.WINDOWS_PALETTE else ColorPaletteImpl.XTERM_PALETTE
  }

  // 3. Keep recurrent cursor blink frequency localized to Compose lifecycle coroutine.
  // Disable if blinkEnabled is false or if not interactive.
  if (blinkEnabled && interactive) {
    // Restarts when the display or the running flag changes; once the process stops the cursor
    // stays hidden and the loop ends. The loop is cancelled when the widget leaves composition.
    LaunchedEffect(terminalState.display, isProcessRunning) {
      if (!isProcessRunning) {
        terminalState.display.cursorBlinkVisible = false
        return@LaunchedEffect
      }
      while (true) {
        delay(CURSOR_BLINK_MILLIS)
        terminalState.display.cursorBlinkVisible = !terminalState.display.cursorBlinkVisible
      }
    }
  }

  // 4. Measure char metrics from base typography styling,
  // using a centered, untrimmed line height.
  val charSize = remember(textMeasurer, textStyle) {
    // One wide glyph gives the cell size for a monospaced grid.
    val styledText = AnnotatedString("W")
    val layoutResult = textMeasurer.measure(
      styledText,
      style = textStyle.copy(
        lineHeightStyle = LineHeightStyle(
          alignment = LineHeightStyle.Alignment.Center,
          trim = LineHeightStyle.Trim.None,
        )
      ),
    )
    // Each dimension is at least 1 px, so the column and row divisions below never divide by zero.
    Size(
      maxOf(1f, layoutResult.size.width.toFloat()),
      maxOf(1f, layoutResult.size.height.toFloat()),
    )
  }

  // 5. Initialize canvas rendering surface based on calculated dimension metrics.
  val selectionBackground = LocalTextSelectionColors.current.backgroundColor

  val renderer = remember(
    terminalState.textBuffer,
    terminalState.styleState,
    textMeasurer,
    charSize,
    colorPalette,
    selectionBackground,
    textStyle,
    foregroundColor,
    backgroundColor,
  ) {
    TerminalRenderer(
      buffer = terminalState.textBuffer,
      styleState = terminalState.styleState,
      measurer = textMeasurer,
      dimensions = charSize,
      colorPalette = colorPalette,
      selectionColor = selectionBackground,
      style = textStyle,
      defaultForeground = foregroundColor,
      defaultBackground = backgroundColor,
      // Inset from the surface boundaries.
      canvasInsetX = TERMINAL_INSET_X,
      canvasInsetY = TERMINAL_INSET_Y,
    )
  }

  // Starts at the state's configured row count; shrink-wrapping never goes below it.
  val heightState = remember(terminalState) { mutableIntStateOf(terminalState.lines) }
  // 6. Determine dynamic width/height properties of the containing surface.

  val contentHeight =
    remember {
      // Without keys this only sets the starting height; the LaunchedEffect below keeps it
      // current.
      val value =
        calculateContentHeight(
          terminalState.textBuffer,
          heightState.intValue,
          isProcessRunning,
          interactive,
          terminalState.display.scrollOrigin,
        )
      mutableFloatStateOf(value)
    }

  // The spring makes height changes animate, so visibleLines can hold fractional values
  // mid-animation.
  val targetContentHeight by animateFloatAsState(
    targetValue = contentHeight.floatValue,
    animationSpec = spring(stiffness = 200f),
    label = "TerminalHeightAnimation",
  )

  // contentInvalidation is part of the key so new output recomputes the height.
  LaunchedEffect(
    isProcessRunning,
    interactive,
    terminalState.display.contentInvalidation,
    heightState.intValue,
    terminalState.display.scrollOrigin,
  ) {
    contentHeight.floatValue =
      calculateContentHeight(
        terminalState.textBuffer,
        heightState.intValue,
        isProcessRunning,
        interactive,
        terminalState.display.scrollOrigin,
      )
  }

  val visibleLines = targetContentHeight

  // 7. Assemble and construct the embedded TerminalComposeWidget.
  // This uses the canonical Jewel `consoleTextStyle` font.
  val lastCtrlCPressTime = remember { mutableLongStateOf(0L) }

  Box(modifier = modifier.background(backgroundColor).padding(padding)) {
    // e.g. 24 visible lines at 17 px plus 2 * 2 px inset gives a 412 px surface before density
    // conversion.
    val surfaceModifier =
      Modifier.fillMaxWidth()
        .height(with(density) { (charSize.height * visibleLines + (TERMINAL_INSET_Y * 2)).toDp() })
        .testTag("TerminalCanvas")
        // 7.1 Expose terminal state properties into the Compose semantics tree.
        .semantics {
          // Read the invalidation counter so the semantics update with the content.
          terminalState.display.contentInvalidation

          set(TerminalScrollOriginKey, terminalState.display.scrollOrigin)
          set(TerminalHasSelectionKey, terminalState.display.terminalSelection != null)
          set(TerminalHistoryLinesKey, terminalState.textBuffer.historyLinesCount)
        }
        // 7.2 Map native focus events to UI style boolean triggers.
        .focusRequester(focusRequester)
        .onFocusChanged { terminalState.display.isWindowFocused = it.isFocused }
        .focusable()
        .onKeyEvent { keyEvent ->
          // Only process key down events.
          if (keyEvent.type != KeyEventType.KeyDown) return@onKeyEvent false

          val isMac = SystemInfo.isMac

          // Clipboard Copying (Cmd + C on Mac, Ctrl + Shift + C on Windows/Linux).
          // Standard Ctrl + C on Windows/Linux MUST map to SIGINT process interruption (Ctrl-C 0x03), NOT copy.
          // Cmd + C on Mac is copy.
          if (keyEvent.key == Key.C) {
            val isClipboardCopy =
              if (isMac) keyEvent.isMetaPressed
              else (keyEvent.isCtrlPressed && keyEvent.isShiftPressed)

            if (isClipboardCopy) {
              val selection = terminalState.display.terminalSelection
              if (selection != null) {
                val text =
                  SelectionUtil.getSelectionText(
                    Point(selection.start),
                    Point(selection.end),
                    terminalState.textBuffer,
                  )
                if (text.isNotEmpty()) {
                  coroutineScope.launch { copyToClipboard(clipboard, text) }
                }
              }
              // Consumed even with no selection or empty text, so the copy chord never reaches the
              // TTY.
              return@onKeyEvent true
            }

            // Terminate Process (SIGINT).
            // Mac sends Ctrl-C directly. Windows/Linux requires pressing Ctrl-C
            // twice, showing a confirmation hint after the first press.
            val isTerminationHotkey =
              keyEvent.isCtrlPressed &&
                (isMac || !keyEvent.isShiftPressed)

            // Ctrl+Shift+C counts here only on Mac, because elsewhere it was already taken as copy
            // above. When not interactive the key is still consumed but nothing is written.
            if (isTerminationHotkey) {
              if (interactive && isMac) {
                // Jumps back to the live screen so output after the interrupt is visible.
                terminalState.display.scrollOrigin = 0
                ttyConnector.write("\u0003")
                onStatusMessage(null)
                lastCtrlCPressTime.longValue = 0L
              } else if (interactive) {
                val currentTime = System.currentTimeMillis()
                // lastCtrlCPressTime starts at 0, so the first press is always far outside the
                // 1000 ms window and only shows the hint; a second press inside the window sends
                // the interrupt.
                if (currentTime - lastCtrlCPressTime.longValue < 1000L) {
                  // Confirmed kill
                  terminalState.display.scrollOrigin = 0
                  ttyConnector.write("\u0003")
                  onStatusMessage(null)
                  // Resetting to 0 makes a third press start a fresh hint cycle instead of sending
                  // another interrupt.
                  lastCtrlCPressTime.longValue = 0L
                } else {
                  // Show hint
                  onStatusMessage("Press Ctrl-C again to interrupt")
                  lastCtrlCPressTime.longValue = currentTime
                  coroutineScope.launch {
                    showCtrlCHint(currentTime, onStatusMessage, lastCtrlCPressTime)
                  }
                }
              }

              return@onKeyEvent true
            }
          }

          // Clipboard Pasting (Cmd + V on Mac, Ctrl + Shift + V on Windows/Linux).
          val isPaste =
            if (isMac) (keyEvent.key == Key.V && keyEvent.isMetaPressed)
            else (keyEvent.key == Key.V && keyEvent.isCtrlPressed && keyEvent.isShiftPressed)

          // A non-interactive paste is not consumed here and falls through to the final return
          // false.
          if (interactive && isPaste) {
            coroutineScope.launch { pasteFromClipboard(clipboard, ttyConnector) }
            return@onKeyEvent true
          }

          // Ctrl-D (EOF) on Mac/Linux | Ctrl-Z (EOF) on Windows.
          val isEndOfFileHotkey =
            if (SystemInfo.isWindows) keyEvent.isCtrlPressed && keyEvent.key == Key.Z
            else keyEvent.isCtrlPressed && keyEvent.key == Key.D

          if (interactive && isEndOfFileHotkey) {
            terminalState.display.scrollOrigin = 0
            // Ctrl-Z on Windows and Ctrl-D elsewhere, matching the chord checked above.
            ttyConnector.write(if (SystemInfo.isWindows) "\u001A" else "\u0004")
            return@onKeyEvent true
          }

          // Otherwise encode the key and send it to the TTY if interactive.
          if (!interactive) return@onKeyEvent false

          // Keys the encoder does not map give null and are left unconsumed for other handlers.
          val bytes = terminalState.keyEncoder.encode(keyEvent)
          if (bytes != null) {
            terminalState.display.scrollOrigin = 0
            ttyConnector.write(bytes)
            true
          } else {
            false
          }
        }
        // 7.3 Acquire resize properties to adjust JediTerm column buffer dimensions dynamically.
        .onSizeChanged { intSize ->
          val numForCols =
            maxOf(
              1,
              floor((intSize.width - (TERMINAL_INSET_X * 2)) / charSize.width).toInt(),
            )
          // e.g. height 412 px, inset 2 and cell height 17 give floor(408 / 17) = 24 rows; the
          // result is never below 1.
          val numForRows =
            maxOf(
              1,
              floor((intSize.height - (TERMINAL_INSET_Y * 2)) / charSize.height).toInt(),
            )

          // When not scrolled and either finished or running non-interactively, the viewport
          // never shrinks below its current row count; otherwise it follows the available height.
          val isNotRunningShrinkWrapped = !isProcessRunning && terminalState.display.scrollOrigin == 0
          val isRunningButNotInteractiveShrinkWrapped =
            isProcessRunning && !interactive && terminalState.display.scrollOrigin == 0
          val isShrinkWrapped = isNotRunningShrinkWrapped || isRunningButNotInteractiveShrinkWrapped
          val newHeightCount =
            if (isShrinkWrapped) {
              // Shrink-wrapped output keeps the largest row count seen, so a smaller layout pass
              // cannot hide rows already shown.
              maxOf(heightState.intValue, numForRows)
            } else {
              numForRows
            }

          // Resizing only on a real change avoids repeated grid resizes and resize notifications
          // to the process on every layout pass.
          if (newHeightCount != heightState.intValue || numForCols != terminalState.textBuffer.width) {
            heightState.intValue = newHeightCount
            val termSize = TermSize(numForCols, newHeightCount)

            // Resize the JediTerm text grid and notify the running process of the new size.
            terminalState.terminal.resize(termSize, RequestOrigin.User)
            // Only a running process is told the new size; terminalStarter may be null, in which
            // case only the local grid is resized.
            if (isProcessRunning) {
              terminalState.terminalStarter?.postResize(
                termSize,
                RequestOrigin.User,
              )
            }
          }
        }
        // 7.4 Delegate pointer events to the terminal pointer handler.
        .pointerInput(terminalState) {
          awaitPointerEventScope {
            handlePointerEvents(terminalState, focusRequester, viewConfiguration, charSize)
          }
        }

    Canvas(surfaceModifier) {
      // 8. Trigger actual char/line painting over the canvas sequence scope.
      val display = terminalState.display
      // Read the invalidation counter so the canvas redraws with the content.
      display.contentInvalidation
      // Rows use rounding rather than floor because the animated height can be fractional between
      // whole lines.
      renderer.draw(
        drawScope = this,
        scrollOrigin = display.scrollOrigin,
        rows = ((size.height - (TERMINAL_INSET_Y * 2)) / charSize.height).roundToInt(),
        cursorX = display.cursorX,
        cursorY = display.cursorY,
        terminalIsCursorVisible =
          display.terminalIsCursorVisible && isProcessRunning && interactive,
        cursorShape = display.terminalCursorShape,
        isWindowFocused = display.isWindowFocused,
        cursorBlinkVisible = display.cursorBlinkVisible && interactive,
        selection = display.terminalSelection,
      )
    }

    // Read the invalidation counter so the scrollbar updates with the content.
    terminalState.display.contentInvalidation
    val historyCount = terminalState.textBuffer.historyLinesCount
    // The scrollbar is shown only once lines have scrolled into history.
    if (historyCount > 0) {
      val scrollKey = terminalState.display.scrollOrigin
      val linesKey = heightState.intValue
      val invalidationKey = terminalState.display.contentInvalidation
      // A new adapter is built whenever the history size, scroll position, row count or content
      // changes, so the scrollbar sees fresh values.
      val adapter =
        remember(historyCount, scrollKey, linesKey, invalidationKey) {
          object : ScrollbarAdapter {
            /**
             * scrollOrigin runs from -historyCount (top of history) to 0 (live screen), so the
             * offset is that origin shifted by historyCount lines; e.g. historyCount 100 and
             * origin -40 give 60 * charSize.height.
             */
            override val scrollOffset: Double
              get() = (historyCount + terminalState.display.scrollOrigin).toDouble() * charSize.height

            override val contentSize: Double
              get() = (historyCount + heightState.intValue).toDouble() * charSize.height

            override val viewportSize: Double
              get() = heightState.intValue.toDouble() * charSize.height

            override suspend fun scrollTo(scrollOffset: Double) {
              // Inverse of scrollOffset. toInt truncates to a whole line, and the clamp keeps the
              // origin within -historyCount..0 even if the scrollbar reports an offset past either
              // end.
              val absoluteLine = (scrollOffset / charSize.height).toInt()
              terminalState.display.scrollOrigin =
                (absoluteLine - historyCount).coerceIn(-historyCount, 0)
            }
          }
        }

      VerticalScrollbar(
        adapter = adapter,
        modifier =
          Modifier.align(Alignment.CenterEnd)
            .fillMaxHeight()
            .testTag("TerminalScrollbar"),
        reverseScrolling = false,
      )
    }
  }

  // 10. Trigger auto request focus behavior on initial render unless disabled.
  if (requestFocus && isProcessRunning) {
    // Runs once on entry into composition; if the connector is not yet connected, focus is not
    // requested later.
    LaunchedEffect(Unit) {
      if (ttyConnector.isConnected) {
        focusRequester.requestFocus()
      }
    }
  }
}

/** Calculates the dynamic content height of the terminal viewport. */
fun calculateContentHeight(
  textBuffer: TerminalTextBuffer,
  viewportHeight: Int,
  isProcessRunning: Boolean,
  interactive: Boolean,
  scrollOrigin: Int,
): Float {
  val historyCount = textBuffer.historyLinesCount
  // When running interactively, scrolled up, or once history has accumulated, use the full
  // viewport height.
  return if (
    (isProcessRunning && interactive) || scrollOrigin < 0 || historyCount > 0
  ) {
    // In these cases the height is not shrunk to the content.
    viewportHeight.toFloat()
  } else {
    var lastUsedRow = 0
    // The buffer is locked while scanning rows; finally releases it even if reading a line throws.
    textBuffer.lock()
    try {
      for (row in (textBuffer.height - 1) downTo 0) {
        val lineText = textBuffer.getLine(row).text
        // Trailing spaces count as blank, so a row holding only padding does not extend the
        // height.
        if (lineText.trimEnd().isNotEmpty()) {
          // Height is the index of the last non-blank row plus one; e.g. text on rows 0-2 only
          // gives 3.
          lastUsedRow = row + 1
          break
        }
      }
    } finally {
      textBuffer.unlock()
    }

    // Minimum height of 1 line to show the cursor when idle, up to the requested height.
    maxOf(1f, lastUsedRow.coerceAtMost(viewportHeight).toFloat())
  }
}
