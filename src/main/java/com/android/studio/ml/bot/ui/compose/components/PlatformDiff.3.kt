/*
 * Prepares IntelliJ diff views of a file change for display in a Compose UI. preheatPlatformEditor
 * warms an entry in PlatformEditorPool ahead of display: for a whole-file add or delete it warms a
 * plain editor keyed by content hash, file name and theme, and otherwise it warms a diff viewer
 * keyed by path, chunk, layout, theme and contents hash. createFullFileDiffRequest turns two
 * strings into a SimpleDiffRequest with unchanged blocks collapsed. applyTargetChunkFolding then
 * folds everything outside the target chunk in each viewer editor, using collapseAroundRange. A
 * Compose fallback shows the two raw texts in a scrolling column.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import org.jetbrains.jewel.ui.component.Text

/**
 * Bounds for the fallback's estimated height; the column scrolls for anything beyond the maximum.
 */
private val MAX_HEIGHT = 500.dp
private val MIN_HEIGHT_LIMIT = 160.dp

@Composable
private fun HeadlessDiffFallback(diffRequest: ContentDiffRequest, modifier: Modifier = Modifier) {
    // This is a simplified fallback. A real implementation would need to handle diffing.
    // For now, it just shows the content.
    val originalText = (diffRequest.contents[0] as? DocumentContent)?.document?.text ?: ""
    val modifiedText = (diffRequest.contents[1] as? DocumentContent)?.document?.text ?: ""

    // Calculate estimated height based on line counts
    val lines = kotlin.math.max(originalText.lineSequence().count(), modifiedText.lineSequence().count())
    // About 20dp per line plus 32dp, clamped: 3 lines give 92dp, raised to 160dp; 30 lines give
    // 632dp, cut to 500dp. An empty text still counts as one line.
    val estimatedHeight = (lines * 20 + 32).dp.coerceIn(MIN_HEIGHT_LIMIT, MAX_HEIGHT)

    Column(
        modifier =
        modifier
            .height(estimatedHeight)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Original:\n$originalText")
        // Simple text display, not handling diff chunks
        Text("Modified:\n$modifiedText")
    }
}

fun preheatPlatformEditor(
    project: Project,
    filePath: String,
    fileName: String,
    fileChange: FileChange?,
    targetChunk: DiffChunk?,
    isSplitView: Boolean,
    themeName: String,
    parentDisposable: Disposable,
) {
    val pool = PlatformEditorPool.getInstance(project)
    // Comparing with true makes a null fileChange count as neither an add nor a delete, so it
    // takes the standard diff path.
    val isWholeFileAdd = fileChange?.isNewFile == true
    val isWholeFileDelete = fileChange?.isDeletion == true
    val isWholeFileChange = isWholeFileAdd || isWholeFileDelete

    // The null check repeats what isWholeFileChange implies, but it lets the compiler smart-cast
    // fileChange below.
    if (isWholeFileChange && fileChange != null) {
        // Path 1: Full-File Preheat (New or Deleted files)
        val content = (if (isWholeFileAdd) fileChange.newContent else fileChange.originalContent) ?: ""
        // File path and split-view flag play no part in this key, unlike the diff key built below.
        val editorKey =
            EditorKey(
                contentHash = content.hashCode(),
                fileName = fileName,
                theme = themeName,
            )
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)
        pool.preheatEditor(editorKey, content, fileType, parentDisposable)
    } else {
        // Path 2: Standard Diff Preheat (Modified or Null/Legacy)
        val request = createDiffRequest(project, fileName, fileChange, targetChunk) ?: return
        val contentsHash = request.contentsHash()
        val diffKey =
            createDiffKey(
                filePath = filePath,
                targetChunk = targetChunk,
                isSplitView = isSplitView,
                themeName = themeName,
                contentsHash = contentsHash,
            )
        // The tool must match the layout so the warmed viewer is the kind that will be shown:
        // split view uses the simple side-by-side tool, otherwise the unified one.
        val diffTool: FrameDiffTool =
            if (isSplitView) {
                ToolbarFreeSimpleDiffTool
            } else {
                ToolbarFreeUnifiedDiffTool
            }
        pool.preheatDiffViewer(diffKey, diffTool, request, parentDisposable)
    }
}

fun createFullFileDiffRequest(
    project: Project,
    originalContent: String,
    modifiedContent: String,
    fileName: String,
    title: String,
    originalTitle: String?,
    suggestedTitle: String?,
): SimpleDiffRequest {
    val diffContentFactory = DiffContentFactory.getInstance()
    val fileType = FileTypeManager.getInstance().getFileTypeByFileName(fileName)

    // Create DocumentContent using the Platform's factory.
    // This ensures we get a native Document model.
    val content1 = diffContentFactory.create(project, originalContent, fileType)
    val content2 = diffContentFactory.create(project, modifiedContent, fileType)

    // SimpleDiffRequest binds the two documents in a standard viewer arrangement.
    val request = SimpleDiffRequest(title, content1, content2, originalTitle, suggestedTitle)

    // If both titles are null, hide the editor titles
    if (originalTitle == null && suggestedTitle == null) {
        // Titles are hidden only when both are null; if either is given, both editor titles stay
        // visible.
        request.putUserData(
            com.intellij.diff.util.DiffUserDataKeysEx.EDITORS_HIDE_TITLE,
            true,
        )
    }

    // Configure visibility of unchanged blocks using TextDiffSettings
    val settings = com.intellij.diff.tools.util.base.TextDiffSettingsHolder.TextDiffSettings()
    // Unchanged blocks start collapsed, and four lines of context stay visible around each change.
    settings.expandByDefault = false
    settings.contextRange = 4
    request.putUserData(
        com.intellij.diff.tools.util.base.TextDiffSettingsHolder.TextDiffSettings.KEY,
        settings,
    )

    return request
}

/**
 * Collapses the area outside of [startLine - 1 until startLine - 1 + length] in the given editor.
 * Handles 1-based start lines.
 */
fun collapseAroundRange(
    editor: Editor,
    startLine1Based: Int,
    length: Int,
) {
    val document = editor.document
    val lineCount = document.lineCount
    // An empty document has no lines to fold.
    if (lineCount <= 0) return

    val foldingModel = editor.foldingModel
    // Fold regions may only be added or removed inside a batch folding operation.
    foldingModel.runBatchFoldingOperation {
        // 1. Fold everything BEFORE the chunk
        if (startLine1Based > 1) {
            val foldEndLine0Based = startLine1Based - 2 // 0-based end line
            if (foldEndLine0Based in 0 until lineCount) {
                val startOffset = 0
                val endOffset = document.getLineEndOffset(foldEndLine0Based)
                if (startOffset < endOffset) {
                    // Existing regions that overlap the new range are removed first, since the
                    // folding model can reject a region that intersects others; addFoldRegion then
                    // returns null, which the safe call tolerates.
                    val regionsToRemove =
                        foldingModel.allFoldRegions.filter {
                            it.startOffset < endOffset && it.endOffset > startOffset
                        }
                    regionsToRemove.forEach { foldingModel.removeFoldRegion(it) }
                    foldingModel.addFoldRegion(startOffset, endOffset, "...")?.isExpanded = false
                }
            }
        }

        // 2. Fold everything AFTER the chunk
        val chunkEnd1Based = startLine1Based + length - 1
        if (chunkEnd1Based in 1..lineCount) {
            val foldStartLine0Based = chunkEnd1Based // 0-based start line after chunk
            // When the chunk ends on the last line, this index equals lineCount and nothing is
            // folded after it.
            if (foldStartLine0Based in 0 until lineCount) {
                val startOffset = document.getLineStartOffset(foldStartLine0Based)
                val endOffset = document.textLength
                // Skips an empty fold, for example when only a final empty line remains after the
                // chunk.
                if (startOffset < endOffset) {
                    val regionsToRemove =
                        foldingModel.allFoldRegions.filter {
                            it.startOffset < endOffset && it.endOffset > startOffset
                        }
                    regionsToRemove.forEach { foldingModel.removeFoldRegion(it) }
                    foldingModel.addFoldRegion(startOffset, endOffset, "...")?.isExpanded = false
                }
            }
        }
    }
}

fun applyTargetChunkFolding(
    viewer: EditorDiffViewer,
    targetChunk: DiffChunk,
) {
    val editors = viewer.editors
    // The editors list is read now, but folding runs in a later event on the UI thread.
    getApplication().invokeLater {
        // Two editors mean side-by-side: each side is folded with its own old or new coordinates.
        if (editors.size == 2) {
            // Side-by-side
            collapseAroundRange(
                editors[0],
                targetChunk.oldStart,
                targetChunk.oldLength,
            )
            collapseAroundRange(
                editors[1],
                targetChunk.newStart,
                targetChunk.newLength,
            )
        } else if (editors.size == 1) {
            // Unified mode
            val unifiedViewer = viewer as? UnifiedDiffViewer
            if (unifiedViewer != null) {
                // A null range leaves the unified editor unfolded.
                val chunkRange = getUnifiedChunkRange(unifiedViewer, targetChunk)
                if (chunkRange != null) {
                    val startLine1Based = chunkRange.first + 1
                    val length = chunkRange.last - chunkRange.first + 1
                    collapseAroundRange(editors[0], startLine1Based, length)
                }
            } else {
                // For mock unified view or simple text viewer
                collapseAroundRange(
                    editors[0],
                    targetChunk.newStart,
                    targetChunk.newLength,
                )
            }
        }
    }
}
