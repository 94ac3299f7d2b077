package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.LineType
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.diff.util.Side
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import java.util.function.IntUnaryOperator
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * Returns the 0-based line range that the given diff chunk occupies in the unified viewer,
 * or null if the chunk's lines can't be located.
 */
private fun getUnifiedChunkRange(unifiedViewer: UnifiedDiffViewer, targetChunk: DiffChunk): IntRange? {
    // In CHG chunks, oldLength/newLength can differ (e.g., 1 line → 2 lines).
    // Union both sides to get the full span of all changed lines.
    val startLineLeft = if (targetChunk.oldLength > 0) {
        // oldStart is 1-based, so subtracting 1 gives the 0-based line on the left side, which is
        // then mapped into the unified document.
        unifiedViewer.transferLineToOneside(Side.LEFT, targetChunk.oldStart - 1)
    } else {
        -1
    }
    val startLineRight = if (targetChunk.newLength > 0) {
        unifiedViewer.transferLineToOneside(Side.RIGHT, targetChunk.newStart - 1)
    } else {
        -1
    }
    val startLine0Based = when {
        // Take the earlier unified line so the range covers both removed and added lines,
        // whichever comes first.
        startLineLeft >= 0 && startLineRight >= 0 -> minOf(startLineLeft, startLineRight)
        startLineLeft >= 0 -> startLineLeft
        startLineRight >= 0 -> startLineRight
        else -> return null
    }
    val endLine0Based = if (targetChunk.newLength > 0) {
        // Prefer right side for end — it's the "new" (modified) side.
        // Deleted-only chunks fall back to left.
        unifiedViewer.transferLineToOneside(Side.RIGHT, targetChunk.newStart + targetChunk.newLength - 2)
    } else {
        unifiedViewer.transferLineToOneside(Side.LEFT, targetChunk.oldStart + targetChunk.oldLength - 2)
    }

    // A negative end from the transfer also lands here, since the start is always at least 0.
    if (endLine0Based < startLine0Based) {
        // The end line lies before the start line, so there is no valid range.
        return null
    }
    return startLine0Based..endLine0Based
}
//endregion

//region Utils for Creating Full-File Diff Requests for Unavailable File Cases

/**
 * Reconstruct a file's content from a DiffChunk's lines.
 *
 * [LineType.CONTEXT] lines exist on both sides and should always be included.
 * [LineType.ADDED] lines only exist in the new version and should be skipped if old version
 * [LineType.REMOVED] lines only exist in the old version and should be skipped if on the new side
 *
 * @param chunk  The DiffChunk to reconstruct the content from.
 * @param useNew If true, reconstructs the new content; if false, reconstructs the old content.
 * @return A String of the reconstructed file content for the given side (old or new).
 */
fun reconstructContent(chunk: DiffChunk, useNew: Boolean): String =
    chunk.lines
        // Keep CONTEXT lines plus the ADDED or REMOVED lines of the side being reconstructed.
        .filter {
            // An empty line list yields an empty string, and the result has no trailing newline.
            it.type == LineType.CONTEXT
                    || (useNew && it.type == LineType.ADDED)
                    || (!useNew && it.type == LineType.REMOVED)
        }
        .joinToString("\n") { it.content }

/**
 * Creates a [SimpleDiffRequest] for showing the diff chunk with correct line number offsets.
 *
 * If both [originalTitle] and [suggestedTitle] are null, the editor title bar is hidden.
 */
fun createFakeFileDiffRequest(
    project: Project,
    chunk: DiffChunk,
    fileName: String,
    title: String,
    originalTitle: String?,
    suggestedTitle: String?,
): SimpleDiffRequest {
    // Both texts hold only the chunk's lines, not the whole file, so gutter numbers need the
    // offsets below.
    val originalContent = reconstructContent(chunk, useNew = false)
    val modifiedContent = reconstructContent(chunk, useNew = true)

    val contentFactory = DiffContentFactory.getInstance()
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
    val leftContent = contentFactory.create(project, originalContent, fileType)
    val rightContent = contentFactory.create(project, modifiedContent, fileType)

    // Offset line numbers via a line convertor so that gutter shows the correct line numbers
    leftContent.putUserData(DiffUserDataKeysEx.LINE_NUMBER_CONVERTOR, IntUnaryOperator { line -> line + maxOf(1, chunk.oldStart) - 1 })
    // Line index 0 maps to start - 1, the chunk's first line in 0-based form. maxOf(1, ...) keeps
    // a start of 0 from mapping the first line to -1.
    rightContent.putUserData(DiffUserDataKeysEx.LINE_NUMBER_CONVERTOR, IntUnaryOperator { line -> line + maxOf(1, chunk.newStart) - 1 })

    return SimpleDiffRequest(title, leftContent, rightContent, originalTitle, suggestedTitle).also {
        // Hide the editor title bar when both titles are null.
        if (originalTitle == null && suggestedTitle == null)
            it.putUserData(DiffUserDataKeysEx.EDITORS_HIDE_TITLE, true)
    }
}

//endregion

//region Utils for Forwarding Scroll Attempts to Parent Scroll Pane
// NOTE: When a nested scroll pane can't scroll any further in the wheel direction, these
// utilities forward the wheel event to the enclosing JScrollPane or ComposePanel.

/**
 * Recursively finds and attaches custom scroll guards to all
 * [JScrollPane]s.
 */
fun enableScrollPropagation(component: Component) {
    if (component is JScrollPane) {
        setUpScrollPropagation(component)
    }

    if (component is Container) {
        for (child in component.components) {
            enableScrollPropagation(child)
        }
    }
}

/**
 * Adds a mouse wheel listener to [scrollPane] that forwards wheel events to an ancestor
 * when the pane has no visible vertical scroll bar or can't scroll further in the wheel direction.
 */
private fun setUpScrollPropagation(scrollPane: JScrollPane) {
    scrollPane.addMouseWheelListener(object : MouseWheelListener {
        override fun mouseWheelMoved(e: MouseWheelEvent) {
            // A listener that already consumed the event has handled it, so it is not handled
            // again here.
            if (e.isConsumed) return

            val sb = scrollPane.verticalScrollBar ?: run {
                bubbleEvent(scrollPane, e); return
            }
            if (!sb.isVisible) {
                bubbleEvent(scrollPane, e); return
            }

            val rotation = e.wheelRotation
            val current = sb.value
            // The value is the top of the visible window, so it can reach only maximum -
            // visibleAmount; e.g. maximum 1000 and visible 200 give 800.
            val max = sb.maximum - sb.visibleAmount
            val min = sb.minimum

            // Forward wheel event only when already at limit; otherwise leave it to this scroll pane
            when {
                // A negative rotation scrolls up, so bubble only when already at the top; positive
                // rotation bubbles only at the bottom.
                rotation < 0 && current <= min -> bubbleEvent(scrollPane, e)
                rotation > 0 && current >= max -> bubbleEvent(scrollPane, e)
                else -> Unit
            }
        }
    })
}

/**
 * Forwards a mouse wheel event from [source] to its first ancestor
 * [JScrollPane] or [ComposePanel], or to its topmost ancestor if there is none.
 */
private fun bubbleEvent(source: Component, event: MouseWheelEvent) {
    // Consume first so listeners that check isConsumed skip the original event; only the converted
    // copy travels up.
    event.consume()
    var parent = source.parent
    // Walk up until a ComposePanel/JScrollPane receives the event
    while (parent != null) {
        // The topmost ancestor is the fallback when no scroll pane or ComposePanel encloses the
        // source.
        if (parent is JScrollPane || parent is ComposePanel || parent.parent == null) {
            // Coordinates are translated into the receiving ancestor's space.
            val parentEvent = SwingUtilities.convertMouseEvent(
                source,
                event,
                parent
            ) as MouseWheelEvent
            parent.dispatchEvent(parentEvent)
            break
        }
        parent = parent.parent
    }
}

//endregion

@Composable
fun PlatformDiffToggle(
    modifier: Modifier = Modifier,
    isSplitView: Boolean = PlatformDiffSettings.isSplitView(),
    onToggle: (Boolean) -> Unit,
) {
    // Disable text selection inside the toggle
    DisableSelection {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each option is clickable only when its mode is not already active, so clicking the
            // current mode does nothing.
            BasicText("Inline", modifier = Modifier.clickable(enabled = isSplitView) { onToggle(false) })
            BasicText("Side-by-side", modifier = Modifier.clickable(enabled = !isSplitView) { onToggle(true) })
        }
    }
}
