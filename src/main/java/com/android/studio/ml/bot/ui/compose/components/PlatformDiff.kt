package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.diff.util.Side
import com.intellij.openapi.Disposable
import com.intellij.openapi.diff.DiffBundle
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.getApplication
import com.intellij.util.ui.UIUtil
import java.awt.Adjustable
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.InputEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import java.util.function.IntUnaryOperator
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

private val MAX_HEIGHT = 600.dp
internal val HEIGHT_ROUNDING_BUFFER = 2.dp
internal val MIN_HEIGHT_LIMIT = 48.dp
val DEFAULT_FALLBACK_HEIGHT = 400.dp
const val ESTIMATED_LINE_PLACEHOLDERS_COUNT = 2
const val DEFAULT_LINE_HEIGHT_MULTIPLIER = 1.2
const val FIXED_CONTAINER_PADDING_PX = 32

private const val ESTIMATED_TEXT_LINE_HEIGHT_PX = 20

/**
 * CompositionLocal holding the active disposable for the session. Defaults to null.
 */
internal val LocalSessionDisposable = staticCompositionLocalOf<Disposable?> { null }

/**
 * Rebuilt only when project changes. Other recompositions reuse the same instance.
 */
@Composable
private fun rememberDiffContext(project: Project) =
  remember(project) {
    // Focus queries always return true and focus requests are ignored, so anything consulting this
    // context treats it as focused whatever the real window state.
    object : DiffContext() {
      override fun getProject(): Project = project

      override fun isWindowFocused(): Boolean = true

      override fun isFocusedInWindow(): Boolean = true

      override fun requestFocusInWindow() {}
    }
  }

/**
 * Creates a diff request depending on whether full file contents or just a small chunk is
 * available for the given [fileName].
 */
internal fun createDiffRequest(
  project: Project,
  fileName: String,
  fileChange: FileChange?,
  targetChunk: DiffChunk?,
  beforeTitle: String? = null,
  afterTitle: String? = null,
): SimpleDiffRequest? {
  val before = fileChange?.diffInfo?.before
  val after = fileChange?.diffInfo?.after

  return when {
    // Full file contents take priority over the chunk. A chunk diff is built only when before or
    // after is missing, and null is returned when neither is available.
    before != null && after != null ->
      createFullFileDiffRequest(
        project,
        before,
        after,
        fileName,
        "Change Review Diff: $fileName",
        beforeTitle,
        afterTitle,
      )
    targetChunk != null ->
      createFakeFileDiffRequest(
        project = project,
        chunk = targetChunk,
        fileName = fileName,
        title = "Change Review Diff (Chunk): $fileName",
        originalTitle = beforeTitle,
        suggestedTitle = afterTitle,
      )
    else -> null
  }
}

/**
 * Creates a key for diff caching and state persistence. It includes the chunk bounds of
 * [targetChunk] (or -1 when there is no chunk) together with [contentsHash].
 */
internal fun createDiffKey(
  filePath: String,
  targetChunk: DiffChunk?,
  isSplitView: Boolean,
  themeName: String,
  contentsHash: Int,
): DiffKey {
  // Split view, theme and contents hash are part of the key, so changing any of them produces a
  // distinct key.
  return DiffKey(
    filePath = filePath,
    chunkOldStart = targetChunk?.oldStart ?: -1,
    chunkNewStart = targetChunk?.newStart ?: -1,
    isSplitView = isSplitView,
    themeName = themeName,
    contentsHash = contentsHash,
  )
}

/**
 * A Compose wrapper around a native IntelliJ editor diff viewer.
 *
 * This hosts an IntelliJ diff viewer (either unified or split view)
 * inside a Compose UI tree, allowing for native Swing/Platform diffing to be used
 * within a Jewel/Compose application.
 *
 * @param filePath The path of the file, used to key the diff.
 * @param fileName The display name of the file.
 * @param fileChange The change object containing before/after content.
 * @param targetChunk An optional specific chunk to focus on.
 * @param isSplitView Whether to show a side-by-side split view or a unified view.
 * @param modifier Modifier for the component.
 * @param beforeTitle Optional title for the 'before' version of the content.
 * @param afterTitle Optional title for the 'after' version of the content.
 * @param maxHeight Optional max height for the diff view.
 * @param onFocused Optional callback triggered when the diff view gains input focus.
 * @param isScrollInProgress Flag from a parent panel indicating active streaming/scrolling.
 * This is used to defer heavy native frame creation via [PlatformEditorPool] until the user stops
 * scrolling or the content finishes streaming.
 * @param fallback Content shown when no diff request can be created.
 */
@OptIn(ExperimentalJewelApi::class)
@Composable
fun PlatformDiff(
  filePath: String,
  fileName: String,
  fileChange: FileChange?,
  targetChunk: DiffChunk?,
  isSplitView: Boolean,
  modifier: Modifier = Modifier,
  beforeTitle: String? = null,
  afterTitle: String? = null,
  maxHeight: Dp = MAX_HEIGHT,
  onFocused: () -> Unit = {},
  isScrollInProgress: Boolean = false,
  fallback: @Composable () -> Unit = {
    ToolConfirmationContent(initialValue = ContentStatus.Content, enableAnimation = true) { status ->
      Text(
        modifier = Modifier.fillMaxWidth().testTag("PlatformDiffFallback"),
        text = when (status) {
          ContentStatus.LoadingContent -> "Loading diff..."
          ContentStatus.Content -> "No diff available"
          else -> "Error loading diff"
        },
      )
    }
  },
) {
  val project = LocalProject.current ?: error("No Project provided in LocalProject. Ensure you wrap your Compose tree in a StudioBotTheme or provide a ProjectProvider.")
  // Without a session disposable, pooled viewers are tied to the project's lifetime.
  val parentDisposable = LocalSessionDisposable.current ?: project

  // This is true when fileChange is null or lacks either the before or the after content.
  val isFakeDiff = remember(fileChange) {
    fileChange?.diffInfo?.before == null || fileChange?.diffInfo?.after == null
  }

  val diffRequest = remember(fileChange, targetChunk, filePath, fileName, project, beforeTitle, afterTitle) {
    createDiffRequest(project, fileName, fileChange, targetChunk, beforeTitle, afterTitle)
  }
  if (diffRequest == null) {
    fallback()
    return
  }
  // This check runs only after a non-null request exists, so the fallback content still wins when
  // there is no request.
  if (GraphicsEnvironment.isHeadless()) {
    HeadlessDiffFallback(diffRequest, modifier)
    return
  }

  val scheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
  val estimatedHeight = remember(targetChunk, isSplitView, scheme) {
    estimateDiffHeight(targetChunk, isSplitView, scheme, maxHeight)
  }
  val pool = PlatformEditorPool.getInstance(project)
  val themeName = JewelTheme.name

  val contentHash = remember(diffRequest) { diffRequest.contentsHash() }

  // The theme name and content hash are part of the key. A theme switch or changed contents
  // therefore gets its own pooled viewer instead of reusing a stale one.
  val diffKey = remember(filePath, targetChunk, isSplitView, themeName, contentHash) {
    createDiffKey(filePath, targetChunk, isSplitView, themeName, contentHash)
  }

  // Defer heavy diff calculation and building until scroll settles or streaming finishes.
  val isLoaded = remember(diffRequest) { mutableStateOf(!isScrollInProgress) }

  LaunchedEffect(isScrollInProgress, diffRequest) {
    if (!isScrollInProgress) {
      isLoaded.value = true
    }
  }

  val diffTool: FrameDiffTool = if (isSplitView) ToolbarFreeSimpleDiffTool else ToolbarFreeUnifiedDiffTool

  // Keyed on diffKey, so a new key starts at null and shows the placeholder until the pool
  // supplies a viewer.
  val viewer = remember(diffKey) { mutableStateOf<EditorDiffViewer?>(null) }

  // Each viewer taken from the pool is paired with one release of the same diffKey. Release only
  // happens when a viewer was actually assigned, so an effect that ran while still deferred
  // releases nothing.
  DisposableEffect(isLoaded.value, diffKey, diffRequest, diffTool, parentDisposable) {
    if (isLoaded.value) {
      val assignedViewer = pool.cacheOrRetrieveViewer(
        key = diffKey,
        request = diffRequest,
        tool = diffTool,
        parentDisposable = parentDisposable,
      )
      viewer.value = assignedViewer
    } else {
      viewer.value = null
    }
    onDispose {
      if (viewer.value != null) {
        pool.release(diffKey)
        viewer.value = null
      }
    }
  }

  // Store scroll positions per unique diff key so that cached frames do not "snap" back to top
  val savedScrollX =
    rememberSaveable(diffKey) { mutableIntStateOf(0) }
  val savedScrollY =
    rememberSaveable(diffKey) { mutableIntStateOf(0) }

  val activeViewer = viewer.value
  // The placeholder uses the same estimated height as the first real frame, so swapping it in does
  // not change the layout height.
  if (activeViewer == null) {
    Box(
      modifier = modifier
        .height(estimatedHeight)
        .fillMaxWidth()
        .testTag("PlatformDiffPlaceholder"),
      contentAlignment = Alignment.Center,
    ) {
      CircularProgressIndicator()
    }
    return
  }
  // Evaluate the precise container height using the live editor instance.
  val exactHeight = remember(diffRequest, isSplitView, JewelTheme.name) {
    mutableStateOf(estimatedHeight)
  }

  BoxWithConstraints(modifier = modifier.height(exactHeight.value)) {
    val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }

    // The height is measured in two passes. The viewer is first laid out 100 px tall at the
    // current width; a null result from adjustViewer fixes the height at 100.dp and skips the
    // second pass. Otherwise it is laid out again 1000 px tall, and the second result, or 1000
    // when null, is used directly as a dp value, capped at maxHeight.
    LaunchedEffect(activeViewer, widthPx, isFakeDiff, targetChunk) {
      snapshotFlow { widthPx }
        .distinctUntilChanged()
        .collectLatest { width ->
          if (activeViewer.editors.any { it.isDisposed } || width <= 0) return@collectLatest
          val component = activeViewer.component
          component.setBounds(0, 0, width, 100)
          component.validate()
          adjustViewer(activeViewer, isFakeDiff, targetChunk) ?: run {
            exactHeight.value = 100.dp
            return@collectLatest
          }
          component.setBounds(0, 0, width, 1000)
          component.validate()
          val calculatedHeight = (adjustViewer(activeViewer, isFakeDiff, targetChunk) ?: 1000).dp.coerceAtMost(maxHeight)
          exactHeight.value = calculatedHeight
        }
    }

    // Persists the scroll offsets of the hosted scroll pane.
    val scrollListener = remember(diffKey) {
      AdjustmentListener { e ->
        val adjustmentEvent = e as AdjustmentEvent

        if (adjustmentEvent.adjustable.orientation == Adjustable.VERTICAL) {
          savedScrollY.intValue = adjustmentEvent.value
        } else {
          savedScrollX.intValue = adjustmentEvent.value
        }
      }
    }

    AwtViewContainer<JComponent> (
      modifier = Modifier.fillMaxSize().focusable().testTag("PlatformDiff").onFocusChanged { if (it.isFocused) onFocused() },
      viewBlock = {
        val component = activeViewer.component
        // Side by side, each editor has its own scroll pane, with gutters and a divider around them,
        // so the whole viewer is shown; only a single editor's view moves out of its scroll pane.
        val scrollPane = if (activeViewer.editors.size > 1) null else UIUtil.findComponentOfType(component, JScrollPane::class.java)

        val container = if (scrollPane != null) {
          // A Swing component has only one parent, so the view moves out of the viewer's own
          // scroll pane into this borderless one.
          object : FocusPassThrough(object : JBScrollPane(scrollPane.viewport.view) {
            init { border = null }
          }) {
            override fun propagateFocus(): Boolean = false
          }
        } else {
          object : FocusPassThrough(component) {
            override fun propagateFocus() = false
          }
        }

        // Ctrl+Wheel is swallowed; other wheel events scroll the surrounding panel.
        container.addMouseWheelListener { e ->
          if (e.modifiersEx and InputEvent.CTRL_DOWN_MASK != 0) {
            e.consume()
          } else {
            // Re-dispatching to the parent lets the surrounding panel scroll instead of the diff.
            container.parent?.dispatchEvent(e)
          }
        }
        container
      },
      update = { container ->
        // Apply persisted scroll offsets across cache cycles
        val scrollPane = UIUtil.findComponentOfType(container, JScrollPane::class.java)
        if (scrollPane != null && scrollPane.viewport != null) {
          // The saved offsets are reapplied on every update, so a viewer reused from the pool
          // keeps its earlier position.
          scrollPane.viewport.viewPosition = Point(savedScrollX.intValue, savedScrollY.intValue)
        }

        scrollPane?.horizontalScrollBar?.let { bar ->
          bar.removeAdjustmentListener(scrollListener)
          bar.addAdjustmentListener(scrollListener)
        }
        scrollPane?.verticalScrollBar?.let { bar ->
          bar.removeAdjustmentListener(scrollListener)
          bar.addAdjustmentListener(scrollListener)
        }
      },
      release = { container ->
        val scrollPane = UIUtil.findComponentOfType(container, JScrollPane::class.java)
        scrollPane?.horizontalScrollBar?.removeAdjustmentListener(scrollListener)
        scrollPane?.verticalScrollBar?.removeAdjustmentListener(scrollListener)
        // Hand the view back to the viewer's own scroll pane so a pooled viewer can be shown again.
        val movedView = scrollPane?.viewport?.view
        val originalScrollPane = UIUtil.findComponentOfType(activeViewer.component, JScrollPane::class.java)
        if (movedView != null && originalScrollPane != null && originalScrollPane !== scrollPane) {
          originalScrollPane.setViewportView(movedView)
        }
      },
    )
  }
}

@Composable
private fun HeadlessDiffFallback(diffRequest: ContentDiffRequest, modifier: Modifier = Modifier) {
    // This is a simplified fallback. A real implementation would need to handle diffing.
    // For now, it just shows the content.
    val originalText = (diffRequest.contents[0] as? DocumentContent)?.document?.text ?: ""
    // Content that is not a DocumentContent shows as empty text rather than failing.
    val modifiedText = (diffRequest.contents[1] as? DocumentContent)?.document?.text ?: ""

    // Calculate estimated height based on line counts
    val lines = kotlin.math.max(originalText.lineSequence().count(), modifiedText.lineSequence().count())
    // Allows 20dp per line plus 32dp, clamped to 160..500dp. For example, 3 lines give 92dp,
    // raised to 160dp, and 30 lines give 632dp, capped at 500dp.
    val estimatedHeight = (lines * ESTIMATED_TEXT_LINE_HEIGHT_PX + FIXED_CONTAINER_PADDING_PX).dp.coerceIn(MIN_HEIGHT_LIMIT, MAX_HEIGHT)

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
    val isWholeFileAdd = fileChange?.isNewFile == true
    val isWholeFileDelete = fileChange?.isDeletion == true
    val isWholeFileChange = isWholeFileAdd || isWholeFileDelete

    // If both flags are set, the new content wins. Missing content is treated as an empty string.
    if (isWholeFileChange && fileChange != null) {
        // Path 1: Full-File Preheat (New or Deleted files)
        val content = (if (isWholeFileAdd) fileChange.newContent else fileChange.originalContent) ?: ""
        // The key has no file path, so equal content under the same file name and theme shares one
        // pooled editor.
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
        // The contents hash is part of the key, so changed text yields a new entry instead of
        // reusing a stale viewer.
        val contentsHash = request.contentsHash()
        val diffKey =
            createDiffKey(
                filePath = filePath,
                targetChunk = targetChunk,
                isSplitView = isSplitView,
                themeName = themeName,
                contentsHash = contentsHash,
            )
        // isSplitView is also in the key, so split and unified viewers never share a pool entry.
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
        // Titles are hidden only when both are null. A single title keeps both title bars.
        request.putUserData(
            com.intellij.diff.util.DiffUserDataKeysEx.EDITORS_HIDE_TITLE,
            true,
        )
    }

    // Configure visibility of unchanged blocks using TextDiffSettings
    val settings = com.intellij.diff.tools.util.base.TextDiffSettingsHolder.TextDiffSettings()
    // Unchanged blocks start collapsed, with 4 context lines kept around each change.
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
    if (lineCount <= 0) return

    val foldingModel = editor.foldingModel
    // Fold regions can only be added or removed inside a batch folding operation.
    foldingModel.runBatchFoldingOperation {
        // 1. Fold everything BEFORE the chunk
        if (startLine1Based > 1) {
            val foldEndLine0Based = startLine1Based - 2 // 0-based end line
            if (foldEndLine0Based in 0 until lineCount) {
                val startOffset = 0
                val endOffset = document.getLineEndOffset(foldEndLine0Based)
                if (startOffset < endOffset) {
                    // Overlapping regions are removed first. If addFoldRegion still returns null,
                    // this side stays unfolded.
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
            // The 1-based chunk end equals the 0-based index of the first line after it.
            val foldStartLine0Based = chunkEnd1Based // 0-based start line after chunk
            if (foldStartLine0Based in 0 until lineCount) {
                val startOffset = document.getLineStartOffset(foldStartLine0Based)
                val endOffset = document.textLength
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
    // The editor list is read now, but folding runs later on the UI thread.
    getApplication().invokeLater {
        // Each side folds by its own coordinates: old range on the left, new range on the right.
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
            // Other single-editor viewers fall back to the chunk's new-side range.
            if (unifiedViewer != null) {
                val chunkRange = getUnifiedChunkRange(unifiedViewer, targetChunk)
                if (chunkRange != null) {
                    // The 0-based inclusive range 10..14 becomes start 11 with length 5.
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

/**
 * Two-segment switch between side-by-side and unified diff views; isSplitView decides which
 * segment is highlighted, and onToggle receives the new value only when the choice changes.
 */
@Composable
private fun PlatformDiffToggleContent(
    modifier: Modifier,
    isSplitView: Boolean,
    onToggle: (Boolean) -> Unit
) {
    Row(
        modifier = modifier
            .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .background(JewelTheme.globalColors.panelBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Exactly one segment gets this tint, because the two Boxes test opposite conditions.
        val activeBg = JewelTheme.globalColors.outlines.focused.copy(alpha=0.15f)
        val textColor = LocalContentColor.current
        val inactiveTextColor = LocalContentColor.current.copy(alpha=0.5f)

        Box(
            modifier = Modifier
                .background(if (isSplitView) activeBg else Color.Transparent)
                .clickable { 
                    // Clicking the already-active segment does nothing: no settings update and no
                    // callback.
                    if (!isSplitView) {
                        // The setting is updated before onToggle runs, so the callback runs after
                        // the stored choice has changed.
                        PlatformDiffSettings.updateSplitView(true)
                        onToggle(true) 
                    }
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = DiffBundle.message("combined.side.by.side.viewer"),
                color = if (isSplitView) textColor else inactiveTextColor,
                fontSize = 11.sp,
                fontWeight = if (isSplitView) FontWeight.Bold else FontWeight.Normal
            )
        }
        
        Box(
            modifier = Modifier
                .background(if (!isSplitView) activeBg else Color.Transparent)
                .clickable { 
                    if (isSplitView) {
                        PlatformDiffSettings.updateSplitView(false)
                        onToggle(false) 
                    }
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = DiffBundle.message("combined.unified.viewer"),
                color = if (!isSplitView) textColor else inactiveTextColor,
                fontSize = 11.sp,
                fontWeight = if (!isSplitView) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Readies [viewer]'s editors for the embedded view (no extra space, scroll bars as needed), folds
 * them around [targetChunk] unless the diff shows only the chunk ([isFakeDiff]), and returns the
 * height the content asks for at the viewer's current bounds, or null while it asks for none.
 */
private fun adjustViewer(viewer: EditorDiffViewer, isFakeDiff: Boolean, targetChunk: DiffChunk?): Int? {
  viewer.editors.filterIsInstance<EditorEx>().forEach { configureDiffEditor(it) }
  if (targetChunk != null && !isFakeDiff) applyTargetChunkFolding(viewer, targetChunk)
  return getPreferredDiffHeight(viewer).takeIf { it > 0 }
}

/** Scrolls [editor] back to its saved offsets and sets [exactHeight] to its content's height (at most [maxHeight]). */
internal fun restoreScroll(editor: EditorEx, scrollX: MutableIntState, scrollY: MutableIntState, exactHeight: MutableState<Dp>, maxHeight: Dp) {
  editor.scrollingModel.scrollHorizontally(scrollX.intValue)
  editor.scrollingModel.scrollVertically(scrollY.intValue)
  val height = editor.contentComponent.preferredSize.height
  if (height > 0) exactHeight.value = (height.dp + HEIGHT_ROUNDING_BUFFER).coerceAtMost(maxHeight)
}

/**
 * Follows [editor]: its scroll offsets into [scrollX]/[scrollY], its content's height (at most
 * [maxHeight]) into [exactHeight], focus to [onFocused]; wheel scrolls it cannot take go to the enclosing view.
 * Disposing the result ([detachListeners]) stops following.
 */
internal fun attachListeners(editor: EditorEx, scrollX: MutableIntState, scrollY: MutableIntState, exactHeight: MutableState<Dp>, maxHeight: Dp, onFocused: State<() -> Unit>): Disposable {
  val scroll = AdjustmentListener {
    scrollX.intValue = editor.scrollPane.horizontalScrollBar.value
    scrollY.intValue = editor.scrollPane.verticalScrollBar.value
  }
  val resize = object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent?) {
      val height = editor.contentComponent.preferredSize.height
      if (height > 0) exactHeight.value = (height.dp + HEIGHT_ROUNDING_BUFFER).coerceAtMost(maxHeight)
    }
  }
  val focus = object : FocusAdapter() {
    override fun focusGained(e: FocusEvent?) = onFocused.value()
  }
  editor.scrollPane.horizontalScrollBar.addAdjustmentListener(scroll)
  editor.scrollPane.verticalScrollBar.addAdjustmentListener(scroll)
  editor.contentComponent.addComponentListener(resize)
  editor.contentComponent.addFocusListener(focus)
  enableScrollPropagation(editor.component)
  return Disposable {
    editor.scrollPane.horizontalScrollBar.removeAdjustmentListener(scroll)
    editor.scrollPane.verticalScrollBar.removeAdjustmentListener(scroll)
    editor.contentComponent.removeComponentListener(resize)
    editor.contentComponent.removeFocusListener(focus)
  }
}

internal fun detachListeners(editor: EditorEx, listeners: Disposable) = listeners.dispose()

/** Shows [editor] in [wrapper], taking it out of where it was shown before. */
internal fun setupWrapper(wrapper: JPanel, editor: EditorEx) = attachEditorToWrapper(editor.component, wrapper)
