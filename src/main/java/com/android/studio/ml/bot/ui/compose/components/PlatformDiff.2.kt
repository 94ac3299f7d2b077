package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.FrameDiffTool
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.UIUtil
import java.awt.Adjustable
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.awt.event.InputEvent
import javax.swing.JComponent
import javax.swing.JScrollPane
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

private val LocalSessionDisposable: ProvidableCompositionLocal<Disposable?> = compositionLocalOf { null }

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
