/*
 * Renders a terminal session as a Compose canvas that draws a JediTerm text buffer, forwards key
 * presses to a TtyConnector and shows a scrollbar over the scrollback history. The first overload
 * creates a TerminalState, connects it and disposes it with the composition, then delegates to the
 * second overload, which draws from whatever state it is given. The canvas height animates toward
 * a row count from calculateContentHeight, so stopped or non-interactive sessions without history
 * can shrink to their last non-blank line. Size changes resize the terminal model and, while the
 * process runs, its pty through the state's terminal starter. Key presses are checked in a fixed
 * order: copy, interrupt, paste, end of input, then the key encoder.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.IntSize

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.util.SystemInfo
import com.jediterm.core.compatibility.Point
import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.emulator.ColorPaletteImpl
import com.jediterm.terminal.model.SelectionUtil
import com.jediterm.terminal.model.TerminalTextBuffer

import java.awt.datatransfer.StringSelection

import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.scrollbarStyle
import org.jetbrains.jewel.ui.typography

/* The key for communicating the terminal's scroll origin to semantics listeners. */
val TerminalScrollOriginKey: SemanticsPropertyKey<Int> = SemanticsPropertyKey(name = "TerminalScrollOrigin")
/**
 * Published on the canvas semantics next to the scroll origin, so observers can read whether text
 * is selected and how many history lines exist.
 */
val TerminalHasSelectionKey: SemanticsPropertyKey<Boolean> = SemanticsPropertyKey(name = "TerminalHasSelection")
val TerminalHistoryLinesKey: SemanticsPropertyKey<Int> = SemanticsPropertyKey(name = "TerminalHistoryLines")

private const val MAX_HISTORY_LINES = 1000
/**
 * Half of a blink period: the cursor flips every 500 ms, so a full on/off cycle takes one second.
 */
private const val CURSOR_BLINK_MILLIS = 500L
private const val SCROLL_SENSITIVITY = 0.05f
/**
 * Pixel insets on each side of the grid; size and row calculations subtract twice each value.
 */
private const val TERMINAL_INSET_X = 4f
private const val TERMINAL_INSET_Y = 2f

private const val TERMINAL_CONTROL_CHARACTERS_ENABLED = true

/**
 * A Jewel-compatible Compose Terminal Widget.
 *
 * @param ttyConnector The TtyConnector to connect to the terminal.
 * @param modifier The modifier to apply to this layout.
 * @param columns The number of columns for the terminal.
 * @param lines The number of lines for the terminal.
 * @param isProcessRunning Whether the underlying process is currently running (controls cursor blink and auto-focus).
 * @param blinkEnabled Whether cursor blinking is enabled.
 * @param onStatusMessage Callback for single Ctrl+C status messages.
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
  // A new state, with a fresh buffer, is built whenever the connector or the requested size
  // changes; columns and lines only set the starting size, because later sizes come from
  // onSizeChanged.
  val state = remember(ttyConnector, columns, lines) { TerminalState(columns, lines) }

  // Update the terminal theme when the Jewel theme (Light/Dark) changes
  val isDark = JewelTheme.isDark
  // Runs once on entry and again on every light/dark switch.
  LaunchedEffect(isDark) { state.updateTheme() }

  // Connect on start, disconnect on dispose
  DisposableEffect(state, ttyConnector) {
    state.connect(ttyConnector)
    // When a key changes, Compose disposes the old state before the effect connects the new one,
    // so two states are never attached at once.
    onDispose { disposeTerminalState(state) }
  }

  ComposeTerminalWidget(
    terminalState = state,
    ttyConnector = ttyConnector,
    modifier = modifier,
    isProcessRunning = isProcessRunning,
    interactive = interactive,
    blinkEnabled = blinkEnabled,
    onStatusMessage = onStatusMessage,
  )
}

/**
 * A Jewel-compatible Compose Terminal Widget using an externally managed [terminalState].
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

  // Console text rendered at the small typography size.
  val textStyle =
    JewelTheme.typography.consoleTextStyle.copy(
      fontSize = JewelTheme.typography.small.fontSize,
      lineHeight = JewelTheme.typography.small.lineHeight,
    )

  // Also passed to the renderer as the default foreground, so cursor and plain text share one
  // color.
  val cursorColor =
    when (textStyle.color) {
      Color.Unspecified -> JewelTheme.contentColor
      else -> textStyle.color
    }

  val backgroundColor = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.backgroundColor
  val terminalPadding = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding
  val isDark = JewelTheme.isDark
  // Use Jewel's opaque scrollbar thumb colors.
  val scrollbarStyle =
    defaultScrollbarStyle().copy(
      unhoverColor = JewelTheme.scrollbarStyle.colors.thumbOpaqueBackground,
      hoverColor = JewelTheme.scrollbarStyle.colors.thumbOpaqueBackgroundHovered,
    )
  // Reused for every glyph the renderer measures.
  val textMeasurer = rememberTextMeasurer(cacheSize = 1024)

  val focusRequester = remember { FocusRequester() }
  val clipboard = LocalClipboard.current
  val coroutineScope = rememberCoroutineScope()
  val viewConfig = LocalViewConfiguration.current
  val density = LocalDensity.current
  val palette: ColorPalette = remember(isDark) {
    if (SystemInfo.isWindows) ColorPaletteImpl.WINDOWS_PALETTE else ColorPaletteImpl.XTERM_PALETTE
  }

  // Cursor Blink logic
  if (blinkEnabled && interactive) {
    val display = terminalState.display
    // Restarted when the display or the running flag changes; it is cancelled when blinking or
    // interactivity turns off and the effect leaves composition.
    androidx.compose.runtime.LaunchedEffect(display, isProcessRunning) {
      if (!isProcessRunning) {
        // Hide the cursor once the process has stopped.
        display.cursorBlinkVisible = false
        return@LaunchedEffect
      }
      while (true) {
        kotlinx.coroutines.delay(CURSOR_BLINK_MILLIS)
        // Loops until the effect is cancelled, toggling visibility every CURSOR_BLINK_MILLIS.
        display.cursorBlinkVisible = !display.cursorBlinkVisible
      }
    }
  }

  // Measure character size once
  val charSize =
    remember(textMeasurer, textStyle) {
      // One wide glyph sets the cell size for every column; Center alignment with Trim.None keeps
      // the full line height, so measured rows match drawn rows.
      val layoutResult =
        textMeasurer.measure(
          AnnotatedString("W"),
          textStyle.copy(
            lineHeightStyle =
              LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
              )
          ),
        )
      // Clamped to at least 1 so the divisions in onSizeChanged and the draw block never divide by
      // zero.
      Size(
        width = maxOf(1f, layoutResult.size.width.toFloat()),
        height = maxOf(1f, layoutResult.size.height.toFloat()),
      )
    }

  val textSelectionColors = LocalTextSelectionColors.current
  val selectionColor = textSelectionColors.backgroundColor

  val display = terminalState.display
  val textBuffer = terminalState.textBuffer
  val styleState = terminalState.styleState
  val renderer =
    remember(
      textBuffer,
      styleState,
      textMeasurer,
      charSize,
      palette,
      selectionColor,
      textStyle,
      cursorColor,
    ) {
      // Rebuilt only when one of the keyed inputs changes; otherwise the same renderer is reused
      // across frames.
      TerminalRenderer(
        textBuffer = textBuffer,
        styleState = styleState,
        textMeasurer = textMeasurer,
        charSize = charSize,
        colorPalette = palette,
        selectionBackground = selectionColor,
        textStyle = textStyle,
        defaultForeground = cursorColor,
        insetX = TERMINAL_INSET_X,
        insetY = TERMINAL_INSET_Y,
      )
    }

  // Row count the terminal model was last resized to; only onSizeChanged updates it after
  // creation.
  val renderedRows = remember { mutableIntStateOf(terminalState.lines) }
  val targetHeightRows =
    remember {
      // Computed once without keys; the LaunchedEffect below keeps it current afterwards.
      mutableFloatStateOf(
        calculateContentHeight(
          terminalState.textBuffer,
          renderedRows.intValue,
          isProcessRunning,
          interactive,
          terminalState.display.scrollOrigin,
        )
      )
    }

  // Height in rows, which is fractional while the spring settles, so the canvas glides between
  // sizes.
  val animatedHeightRows by animateFloatAsState(
    targetValue = targetHeightRows.floatValue,
    animationSpec = spring(stiffness = Spring.StiffnessLow),
    label = "TerminalHeightAnimation",
  )

  // Update target height when state changes
  LaunchedEffect(
    isProcessRunning,
    interactive,
    display.contentInvalidation,
    renderedRows.intValue,
    display.scrollOrigin,
  ) {
    // Example: a stopped process with no history and text on rows 0 to 2 of 24 gives a target of
    // 3, so the height animates from 24 rows down to 3.
    targetHeightRows.floatValue =
      calculateContentHeight(
        terminalState.textBuffer,
        renderedRows.intValue,
        isProcessRunning,
        interactive,
        terminalState.display.scrollOrigin,
      )
  }

  // Tracks the last Ctrl-C press so a second press within the timeout window
  // actually interrupts the process. Lives outside the key handler so it
  // survives recomposition.
  val lastCtrlCPressTime =
    androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(0L) }

  Box(modifier = modifier.padding(terminalPadding)) {
    // Pixel height is rows times cell height plus both vertical insets; with 16 px cells and 3
    // rows this is 52 px.
    val heightDp = with(density) { (charSize.height * animatedHeightRows + TERMINAL_INSET_Y * 2).toDp() }
    Canvas(
      modifier =
        Modifier.fillMaxWidth()
          .height(heightDp)
          .testTag("TerminalCanvas")
          .semantics {
            // Read so the semantics block runs again whenever the content changes.
            display.contentInvalidation
            set(TerminalScrollOriginKey, display.scrollOrigin)
            set(TerminalHasSelectionKey, display.terminalSelection != null)
            set(TerminalHistoryLinesKey, textBuffer.historyLinesCount)
          }
          .focusRequester(focusRequester)
          .onFocusChanged { display.isWindowFocused = it.isFocused }
          .focusable()
          .onKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false

            val isMac = SystemInfo.isMac

            if (event.key == Key.C) {
              // Copy is Cmd+C on macOS and Ctrl+Shift+C elsewhere; the event is consumed even when
              // nothing is selected.
              val isCopy = if (isMac) event.isMetaPressed else (event.isCtrlPressed && event.isShiftPressed)
              if (isCopy) {
                display.terminalSelection?.let { selection ->
                  val rawText =
                    SelectionUtil.getSelectionText(
                      Point(selection.start),
                      Point(selection.end),
                      terminalState.textBuffer,
                    )

                  val textToCopy = rawText

                  if (textToCopy.isNotEmpty()) {
                    // Inside a running IntelliJ application the platform clipboard manager is
                    // used; otherwise the Compose clipboard is written from a coroutine.
                    val app = ApplicationManager.getApplication()
                    if (app != null) {
                      CopyPasteManager.getInstance().setContents(StringSelection(textToCopy))
                    } else {
                      coroutineScope.launch { copyTextToClipboard(clipboard, textToCopy) }
                    }
                  }
                }
                return@onKeyEvent true
              }

              // Reached only when the press is not a copy: any Ctrl+C on macOS, or Ctrl+C without
              // Shift elsewhere, since Ctrl+Shift+C is copy there.
              val isInterrupt =
                event.isCtrlPressed && (isMac || !event.isShiftPressed)

              if (isInterrupt) {
                // On macOS the ETX character is written at once after jumping back to the live
                // screen; without interactivity the press is consumed and nothing is sent.
                if (interactive && isMac) {
                  // On macOS, Ctrl-C interrupts immediately
                  display.setScrollOrigin(0)
                  ttyConnector.write("\u0003")
                  onStatusMessage(null)
                  lastCtrlCPressTime.longValue = 0L
                } else if (interactive) {
                  // First press stores its time and shows a hint; a second press within 1000 ms
                  // sends ETX. Example: a press at 5000 then one at 5600 gives 600 < 1000, so it
                  // interrupts and resets to 0; a press at 6200 instead starts a new pair.
                  val now = System.currentTimeMillis()
                  if (now - lastCtrlCPressTime.longValue < 1000) {
                    display.setScrollOrigin(0)
                    ttyConnector.write("\u0003")
                    onStatusMessage(null)
                    lastCtrlCPressTime.longValue = 0L
                  } else {
                    onStatusMessage("Press Ctrl-C again to interrupt")
                    lastCtrlCPressTime.longValue = now
                    coroutineScope.launch {
                      kotlinx.coroutines.delay(1000)
                      // Clears only if no later press replaced the stored time, so a newer hint is
                      // not removed early.
                      if (lastCtrlCPressTime.longValue == now) {
                        lastCtrlCPressTime.longValue = 0L
                        onStatusMessage(null)
                      }
                    }
                  }
                }
                return@onKeyEvent true
              }
            }

            // Paste is Cmd+V or Ctrl+Shift+V; plain Ctrl+V falls through to the key encoder.
            val isPaste =
              if (isMac) {
                event.key == Key.V && event.isMetaPressed
              } else {
                event.key == Key.V && event.isCtrlPressed && event.isShiftPressed
              }

            if (interactive && isPaste) {
              coroutineScope.launch { pasteFromClipboard(clipboard, ttyConnector) }
              return@onKeyEvent true
            }

            // Ctrl+Z on Windows sends SUB, Ctrl+D elsewhere sends EOT, after jumping back to the
            // live screen.
            val isEOF =
              if (SystemInfo.isWindows) {
                event.isCtrlPressed && event.key == Key.Z
              } else {
                event.isCtrlPressed && event.key == Key.D
              }

            if (interactive && isEOF) {
              display.setScrollOrigin(0)
              val eofChar = if (SystemInfo.isWindows) "\u001A" else "\u0004"
              ttyConnector.write(eofChar)
              return@onKeyEvent true
            }

            // In read-only mode every other key stays unconsumed.
            if (!interactive) return@onKeyEvent false

            // The encoder returns null for keys with no terminal sequence, leaving them to other
            // handlers; any key that is sent resets the scroll origin to the live screen.
            val encodedChars = terminalState.keyEncoder.encode(event)
            if (encodedChars != null) {
              display.setScrollOrigin(0)
              ttyConnector.write(encodedChars)
              true
            } else {
              false
            }
          }
          .onSizeChanged { size: IntSize ->
            val insetX = TERMINAL_INSET_X * 2
            val insetY = TERMINAL_INSET_Y * 2
            // Columns and rows are the space left after the insets, floored and at least 1; a 500
            // px width with 8 px cells gives floor(492 / 8) = 61 columns.
            val newColumns =
              maxOf(1, floor((size.width - insetX) / charSize.width).toInt())
            val newLines =
              maxOf(1, floor((size.height - insetY) / charSize.height).toInt())

            // A stopped session at the bottom, or a running non-interactive one, never drops rows,
            // so the canvas shrinking during its height animation does not resize the model
            // smaller.
            val isShrinkWrapping = !isProcessRunning && display.scrollOrigin == 0
            val isGrowing = isProcessRunning && !interactive && display.scrollOrigin == 0

            val targetMainRows =
              if (isShrinkWrapping || isGrowing) {
                maxOf(renderedRows.intValue, newLines)
              } else {
                newLines
              }

            // Resizes only on a real change; the model is always resized, but the process only
            // while it runs.
            if (targetMainRows != renderedRows.intValue || newColumns != terminalState.textBuffer.width) {
              renderedRows.intValue = targetMainRows
              val size = TermSize(newColumns, targetMainRows)
              terminalState.terminal.resize(size, RequestOrigin.User)
              if (isProcessRunning) terminalState.terminalStarter?.postResize(size, RequestOrigin.User)
            }
          }
          .pointerInput(terminalState) {
            awaitPointerEventScope {
              // Pointer gestures such as selection and focus are handled against the same cell
              // size used for drawing.
              handleTerminalPointer(terminalState, focusRequester, viewConfig, charSize)
            }
          }
    ) {
      // Read to redraw when the content changes.
      val invalidationVal = display.contentInvalidation
      val scrollOrigin = display.scrollOrigin
      // Rows follow the current, possibly mid-animation, height: 52 px minus 4 px inset over 16 px
      // cells rounds to 3 rows.
      val rows = ((size.height - TERMINAL_INSET_Y * 2) / charSize.height).roundToInt()
      renderer.draw(
        drawScope = this,
        scrollOrigin = scrollOrigin,
        termHeight = rows,
        cursorX = display.cursorX,
        cursorY = display.cursorY,
        isCursorVisible = display.terminalIsCursorVisible && isProcessRunning && interactive,
        cursorShape = display.terminalCursorShape,
        isFocused = display.isWindowFocused,
        blinkVisible = display.cursorBlinkVisible && interactive,
        selection = display.terminalSelection,
      )
    }

    // History scrollbar over the canvas's right edge.
    display.contentInvalidation
    val historySize = textBuffer.historyLinesCount
    // Without history there is nothing to scroll, so no scrollbar is shown.
    if (historySize > 0) {
      val scrollOrigin = display.scrollOrigin
      val heightLines = renderedRows.intValue
      val scrollInvalidation = display.contentInvalidation
      val scrollbarAdapter =
        androidx.compose.runtime.remember(
          historySize,
          scrollOrigin,
          heightLines,
          scrollInvalidation,
        ) {
          object : ScrollbarAdapter {
            override val scrollOffset: Double
              get() =
                (historySize + display.scrollOrigin).toDouble() * charSize.height

            override val contentSize: Double
              get() = (historySize + renderedRows.intValue).toDouble() * charSize.height

            override val viewportSize: Double
              get() = renderedRows.intValue.toDouble() * charSize.height

            override suspend fun scrollTo(scrollOffset: Double) {
              // Inverse of scrollOffset, truncated to whole rows and clamped to the history range:
              // 1280 / 16 = 80, minus 100 gives -20.
              display.setScrollOrigin(
                ((scrollOffset / charSize.height).toInt() - historySize).coerceIn(-historySize, 0)
              )
            }
          }
        }
      val scrollbarHeightDp =
        with(density) { (charSize.height * animatedHeightRows + TERMINAL_INSET_Y * 2).toDp() }
      VerticalScrollbar(
        adapter = scrollbarAdapter,
        modifier =
          Modifier.align(Alignment.CenterEnd)
            .height(scrollbarHeightDp)
            .testTag("TerminalScrollbar"),
        style = scrollbarStyle,
      )
    }
  }

  // Auto-focus on start (only if process is running)
  if (requestFocus && isProcessRunning) {
    // Runs once on entering composition; focus is requested only if the connector is already
    // connected at that moment.
    androidx.compose.runtime.LaunchedEffect(Unit) {
      if (ttyConnector.isConnected) {
        focusRequester.requestFocus()
      }
    }
  }
}

/**
 * Returns the number of rows the canvas should show, at least 1 and never more than
 * viewportHeight, except that the full viewport is returned unchanged in the early-return case.
 */
internal fun calculateContentHeight(
  textBuffer: TerminalTextBuffer,
  viewportHeight: Int,
  isProcessRunning: Boolean,
  interactive: Boolean,
  scrollOrigin: Int,
): Float {
  val historyCount = textBuffer.historyLinesCount
  // Keep the full viewport height for interactive running processes, scrolled views, or when there is history.
  if ((isProcessRunning && interactive) || scrollOrigin < 0 || historyCount > 0) {
    return viewportHeight.toFloat()
  }

  var maxLineVal = 0
  // Held for the whole scan so the buffer cannot change under it; unlock sits in finally, so a
  // failing getLine still releases the lock.
  textBuffer.lock()
  try {
    // Scans from the bottom and stops at the first row holding text once trailing whitespace is
    // removed; that row's index plus one is the content height.
    for (i in (textBuffer.height - 1) downTo 0) {
      val line = textBuffer.getLine(i)
      val text = line.text
      if (text.trimEnd().isNotEmpty()) {
        maxLineVal = i + 1
        break
      }
    }
  } finally {
    textBuffer.unlock()
  }

  // An all-blank buffer leaves 0, which is raised to 1; text ending on row 2 of 24 gives 3.
  return maxOf(1f, minOf(maxLineVal, viewportHeight).toFloat())
}
