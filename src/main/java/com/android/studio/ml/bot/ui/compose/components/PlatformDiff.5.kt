package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.DiffChunk
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.getApplication
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.AdjustmentListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseWheelListener
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.math.roundToInt

/** Default height for fallback diff views. */
private val DEFAULT_FALLBACK_HEIGHT = 16.dp

/** Multiplier to convert editor font size to line height. */
private const val LINE_HEIGHT_MULTIPLIER = 1.2

/** Buffer for estimated heights to prevent clipping. */
private const val VIEWER_HEIGHT_BUFFER_PX = 32

/**
 * Wires scroll, focus and height tracking of a diff viewer into the composition and applies the
 * folding around the target chunk.
 */
@Composable
private fun DiffViewerLifecycle(
    viewer: EditorDiffViewer,
    pool: PlatformEditorPool,
    diffKey: DiffKey,
    targetChunk: DiffChunk?,
    isFakeDiff: Boolean,
    maxHeight: Dp,
    onFocused: () -> Unit,
    initialScrollX: Int,
    initialScrollY: Int,
    onScrollChanged: (x: Int, y: Int) -> Unit,
    onHeightChanged: (Dp) -> Unit,
) {
    // The listeners below are added once per viewer, so they read the latest focus and height
    // callbacks through these holders instead of capturing the first ones.
    val currentOnFocused by rememberUpdatedState(onFocused)
    val currentOnHeightChanged by rememberUpdatedState(onHeightChanged)

    DisposableEffect(viewer) {
        val scrollPane = (viewer.editors.firstOrNull() as? EditorEx)?.scrollPane

        // Restore scroll position on appear.
        SwingUtilities.invokeLater {
            // This runs on a later EDT turn, after this effect has returned.
            scrollPane?.horizontalScrollBar?.value = initialScrollX
            scrollPane?.verticalScrollBar?.value = initialScrollY
        }

        // Track scroll position to persist it.
        val scrollListener =
            AdjustmentListener { e ->
                if (!e.valueIsAdjusting && scrollPane != null) {
                    // This reports only once a drag ends, when the value is no longer adjusting,
                    // so a drag sends its final position rather than every step.
                    onScrollChanged(
                        scrollPane.horizontalScrollBar.value,
                        scrollPane.verticalScrollBar.value,
                    )
                }
            }
        scrollPane?.horizontalScrollBar?.addAdjustmentListener(scrollListener)
        scrollPane?.verticalScrollBar?.addAdjustmentListener(scrollListener)

        // If the viewer gets focus, report it.
        val focusListener =
            object : FocusAdapter() {
                override fun focusGained(e: FocusEvent?) {
                    currentOnFocused()
                }
            }

        // This falls back to the viewer component when the viewer has no editors.
        val listenerComponent =
            viewer.editors.firstOrNull()?.contentComponent ?: viewer.component
        listenerComponent.addFocusListener(focusListener)

        // Mouse wheel listener to allow scrolling over editors
        val mouseWheelListener =
            MouseWheelListener { e ->
                if (scrollPane != null && scrollPane.isWheelScrollingEnabled) {
                    // The wheel event is passed to the scroll pane's parent, or to the pane itself
                    // when it has none, so the enclosing view scrolls too.
                    currentOnFocused()
                    (scrollPane.parent ?: scrollPane).dispatchEvent(e)
                }
            }
        scrollPane?.addMouseWheelListener(mouseWheelListener)

        // Report the viewer's preferred height, capped at maxHeight.
        val reportHeight = {
            currentOnHeightChanged(getPreferredDiffHeight(viewer).dp.coerceAtMost(maxHeight))
        }
        val resizeListener =
            object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    reportHeight()
                }
            }
        viewer.component.addComponentListener(resizeListener)
        // This reports the height once up front, because the resize listener fires only on later
        // size changes.
        reportHeight()

        // Every listener added above is removed here, so the viewer stops calling into this
        // composition after disposal.
        onDispose {
            listenerComponent.removeFocusListener(focusListener)
            scrollPane?.removeMouseWheelListener(mouseWheelListener)
            scrollPane?.horizontalScrollBar?.removeAdjustmentListener(scrollListener)
            scrollPane?.verticalScrollBar?.removeAdjustmentListener(scrollListener)
            viewer.component.removeComponentListener(resizeListener)
        }
    }

    // Fold the viewer around the target chunk, unless this is a fake diff.
    LaunchedEffect(viewer, targetChunk, isFakeDiff) {
        // Folding runs again whenever the viewer, the chunk or the fake flag changes.
        if (targetChunk != null && !isFakeDiff) {
            applyTargetChunkFolding(viewer, targetChunk)
        }
    }
}

/**
 * Returns the tallest preferred height of the viewer's editors, or the preferred height of the
 * viewer component when no editor reports a positive height.
 */
private fun getPreferredDiffHeight(viewer: EditorDiffViewer): Int {
    val editorHeights = viewer.editors.map { it.contentComponent.preferredSize.height }
    val maxEditorHeight = editorHeights.maxOrNull() ?: 0
    // For example, editor heights 120 and 300 give 300, while all-zero heights or no editors give
    // the component's own preferred height.
    return if (maxEditorHeight > 0) maxEditorHeight else viewer.component.preferredSize.height
}

/**
 * Estimates the height of a diff viewer for a given chunk. This allows rendering a placeholder of
 * the correct size before initialization.
 */
fun estimateDiffHeight(
    chunk: DiffChunk?,
    isSplitView: Boolean,
    scheme: EditorColorsScheme,
    maxHeight: Dp,
): Dp {
    if (chunk == null) return DEFAULT_FALLBACK_HEIGHT

    val displayedLineCount =
        if (isSplitView) {
            // The estimate covers the longer side plus two lines. For example, old 3 and new 5
            // gives 7 lines.
            maxOf(chunk.oldLength, chunk.newLength) + 2
        } else {
            chunk.lines.size + 2
        }

    // This is rounded once per line, so the rounding is multiplied by the line count. Font 13 with
    // spacing 1.0 gives 15.6, which rounds to 16 px.
    val lineHeight = (scheme.editorFontSize * LINE_HEIGHT_MULTIPLIER * scheme.lineSpacing).roundToInt()

    // Add a fixed pixel buffer to the estimated height.
    val estimatedHeightPx = displayedLineCount * lineHeight + VIEWER_HEIGHT_BUFFER_PX
    // The pixel count becomes the Dp value directly. For example, 7 * 16 + 32 gives 144, capped at
    // maxHeight.
    return Dp(estimatedHeightPx.toFloat()).coerceAtMost(maxHeight)
}

/** Configures a diff editor's settings and scroll bars. */
private fun configureDiffEditor(editor: EditorEx) {
    // Hide whitespace after the end.
    editor.settings.additionalLinesCount = 0
    editor.settings.isAdditionalPageAtBottom = false

    // Hide the right margin line.
    editor.settings.isRightMarginShown = false

    // Show the scroll bars only when needed.
    editor.scrollPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
    editor.scrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
}

/**
 * Calculates a hash for a diff request based on its content. Unlike [hashCode], this hash is
 * consistent across instances.
 */
fun ContentDiffRequest.contentsHash(): Int {
    // This needs at least two contents. A side that is not a document counts as empty text.
    val oldContent = (contents[0] as? DocumentContent)?.document?.text ?: ""
    val newContent = (contents[1] as? DocumentContent)?.document?.text ?: ""
    // Side order matters, so swapping old and new generally changes the hash.
    return oldContent.hashCode() * 31 + newContent.hashCode()
}

/**
 * Attaches an editor component to the wrapper panel. This is non-composable to avoid being called
 * during the composition phase.
 */
@RequiresEdt
fun attachEditorToWrapper(component: Component, wrapper: JPanel) {
    // A component without a parent is attached right away.
    if (component.parent == null) {
        wrapper.add(component, BorderLayout.CENTER)
        wrapper.revalidate()
        wrapper.repaint()
        return
    }
    // Otherwise it is moved from its current parent later on the EDT.
    getApplication().invokeLater {
        // The parent is read again when the deferred block runs, and is skipped if the component
        // is detached by then.
        component.parent?.apply {
            remove(component)
            revalidate()
            repaint()
        }
        wrapper.add(component, BorderLayout.CENTER)
        wrapper.revalidate()
        wrapper.repaint()
    }
}
