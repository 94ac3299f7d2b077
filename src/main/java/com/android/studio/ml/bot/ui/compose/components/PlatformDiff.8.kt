package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.intellij.diff.EditorDiffViewer
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.FoldingListener
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Disposer
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.event.AdjustmentEvent
import java.awt.event.AdjustmentListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JPanel

/**
 * Value to account for potential rounding errors in the `Dp` type.
 * Adding a small fraction ensures that displaying a partial pixel doesn't result
 * in a scrollbar appearing when it's not warranted.
 */
internal val HEIGHT_ROUNDING_BUFFER = 0.5f.dp

/**
 * Composable effect that manages the lifecycle of an [EditorEx].
 * Loads the editor from the pool when [isLoaded] is true and releases
 * it when the component leaves the composition.
 *
 * @param isLoaded State controlling whether the editor should be loaded.
 * @param pool The [PlatformEditorPool] managing the editor instances.
 * @param editorKey The unique key identifying the editor instance.
 * @param content The text content to display in the editor.
 * @param fileType The [FileType] to determine syntax highlighting.
 * @param backgroundColor The background color of the editor.
 * @param parentDisposable The [Disposable] parent for resource management.
 * @param editorState Mutable state holding the editor instance.
 */
private fun DisposableEffectScope.loadEditorEffect(
    isLoaded: MutableState<Boolean>,
    pool: PlatformEditorPool,
    editorKey: EditorKey,
    content: String,
    fileType: FileType,
    backgroundColor: Color,
    parentDisposable: Disposable,
    editorState: MutableState<EditorEx?>
): DisposableEffectResult {
    // The load below may run later on the UI thread. This flag lets a load that is still queued
    // see that the effect was disposed and skip acquiring an editor that nothing would release.
    val isDisposed = AtomicBoolean(false)
    if (readIsLoaded(isLoaded)) {
        // Runs the load at once on the event dispatch thread, or queues it from any other thread.
        UIUtil.invokeLaterIfNeeded {
            loadEditorIfNotDisposed(isDisposed, pool, editorKey, content, fileType, backgroundColor, parentDisposable, editorState)
        }
    }

    return onDispose {
        // Set before anything else so a load still waiting in the queue is skipped.
        isDisposed.set(true)
        // Releases only when a load has stored an editor. If the load was skipped or never ran,
        // there is nothing to return to the pool.
        if (readEditor(editorState) != null) {
            pool.releaseEditor(editorKey)
            writeEditor(editorState, null)
        }
    }
}

/**
 * Loads the editor from the pool if the effect has not been disposed yet.
 */
private fun loadEditorIfNotDisposed(
    isDisposed: AtomicBoolean,
    pool: PlatformEditorPool,
    editorKey: EditorKey,
    content: String,
    fileType: FileType,
    backgroundColor: Color,
    parentDisposable: Disposable,
    editorState: MutableState<EditorEx?>
) {
    // Checked when the queued block runs, not when it was scheduled.
    if (!isDisposed.get()) {
        val localEditor = pool.acquireEditor(
            editorKey,
            content,
            fileType,
            backgroundColor,
            parentDisposable
        )
        // Writing the state makes the editor visible to the scroll and attach effects that read
        // it.
        writeEditor(editorState, localEditor)
    }
}

/**
 * Saves the current scroll coordinates of the editor's scroll panes.
 *
 * @param activeEditor The [EditorEx] instance being tracked.
 * @param savedScrollX State holding the horizontal scroll offset.
 * @param savedScrollY State holding the vertical scroll offset.
 * @param event The adjustment event that triggered the update.
 */
private fun saveScrollPositions(
    activeEditor: EditorEx,
    savedScrollX: MutableIntState,
    savedScrollY: MutableIntState,
    event: AdjustmentEvent
) {
    // The event is not inspected. Both axes are saved on any adjustment, since one listener is
    // shared by both scroll bars.
    writeSavedScrollX(savedScrollX, activeEditor.scrollPane.horizontalScrollBar.value)
    writeSavedScrollY(savedScrollY, activeEditor.scrollPane.verticalScrollBar.value)
}

/**
 * Composable effect that synchronizes scroll positions and listeners for an
 * [EditorEx]. It restores saved scroll positions and sets up listeners
 * to save future scroll changes.
 *
 * @param activeEditor The [EditorEx] instance.
 * @param maxHeight The maximum allowed height for the editor in DP.
 * @param savedScrollX State holding the horizontal scroll offset.
 * @param savedScrollY State holding the vertical scroll offset.
 * @param exactHeight Mutable state holding the calculated full height of the editor.
 * @param currentOnFocused State holding the callback to notify when the editor receives focus.
 */
private fun DisposableEffectScope.scrollEffect(
    activeEditor: EditorEx,
    maxHeight: Float,
    savedScrollX: MutableIntState,
    savedScrollY: MutableIntState,
    exactHeight: MutableState<Dp>,
    currentOnFocused: State<() -> Unit>
): DisposableEffectResult {
    activeEditor.scrollingModel.scrollHorizontally(readSavedScrollX(savedScrollX))
    activeEditor.scrollingModel.scrollVertically(readSavedScrollY(savedScrollY))

    val scrollListener = java.awt.event.AdjustmentListener { event ->
        saveScrollPositions(activeEditor, savedScrollX, savedScrollY, event)
    }
    activeEditor.scrollPane.verticalScrollBar.addAdjustmentListener(scrollListener)
    activeEditor.scrollPane.horizontalScrollBar.addAdjustmentListener(scrollListener)

    // Recomputes the editor height whenever its content is resized
    val resizeListener = object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent?) {
            // The pixel height is used directly as a dp count.
            val height = activeEditor.contentComponent.preferredSize.height
            // A zero height before layout is ignored, so the last known height stays.
            if (height > 0) {
                // For example, a preferred height of 200 becomes 200.5dp, and with maxHeight 150
                // it is capped at 150dp.
                writeExactHeight(exactHeight, (height.dp + HEIGHT_ROUNDING_BUFFER).coerceAtMost(maxHeight.dp).value)
            }
        }
    }
    val focusAdapter = EditorFocusAdapter(activeEditor) { 
        readViewerFocusCallback(currentOnFocused).invoke() 
    }

    activeEditor.contentComponent.addComponentListener(resizeListener)
    activeEditor.contentComponent.addFocusListener(focusAdapter)

    // Computed once here because the resize listener only reports later resizes.
    val initialHeight = activeEditor.contentComponent.preferredSize.height
    if (initialHeight > 0) {
        /**
         * When setting the preferred height, add a small value (0.5f) to account for
         * potential rounding errors in the `Dp` type. This ensures that
         * displaying a partial pixel doesn't result in a scrollbar appearing
         * when it's not warranted.
         */
        writeExactHeight(exactHeight, (initialHeight.dp + HEIGHT_ROUNDING_BUFFER).coerceAtMost(maxHeight.dp).value)
    }

    enableScrollPropagation(activeEditor.component)

    // Removes the same listener instances that were added. The editor itself is released by
    // loadEditorEffect.
    return onDispose {
        activeEditor.scrollPane.verticalScrollBar.removeAdjustmentListener(scrollListener)
        activeEditor.scrollPane.horizontalScrollBar.removeAdjustmentListener(scrollListener)
        activeEditor.contentComponent.removeComponentListener(resizeListener)
        activeEditor.contentComponent.removeFocusListener(focusAdapter)
    }
}

/**
 * Composable effect that attaches the Swing-backed editor component
 * to the wrapper panel.
 *
 * @param activeEditor The [EditorEx] instance to attach.
 * @param wrapper The Swing [JPanel] wrapper holding the component.
 */
private fun DisposableEffectScope.attachEffect(
    activeEditor: EditorEx,
    wrapper: JPanel
): DisposableEffectResult {
    attachEditorToWrapper(activeEditor.component, wrapper)
    return onDispose { }
}

private fun readIsLoaded(isLoaded: MutableState<Boolean>): Boolean = isLoaded.value

private fun writeIsLoaded(
    isLoaded: MutableState<Boolean>,
    value: Boolean
) {
    isLoaded.value = value
}

internal fun readEditor(editor: MutableState<EditorEx?>): EditorEx? = editor.value

internal fun writeEditor(
    editor: MutableState<EditorEx?>,
    value: EditorEx?
) {
    editor.value = value
}

private fun readSavedScrollX(savedScrollX: MutableIntState): Int = savedScrollX.intValue

private fun writeSavedScrollX(
    savedScrollX: MutableIntState,
    value: Int
) {
    savedScrollX.intValue = value
}

private fun readSavedScrollY(savedScrollY: MutableIntState): Int = savedScrollY.intValue

private fun writeSavedScrollY(
    savedScrollY: MutableIntState,
    value: Int
) {
    savedScrollY.intValue = value
}

/**
 * Returns the raw dp number, not a pixel count.
 */
private fun readExactHeight(exactHeight: MutableState<Dp>): Float = exactHeight.value.value

internal fun writeExactHeight(
    exactHeight: MutableState<Dp>,
    value: Float
) {
    exactHeight.value = value.dp
}

/**
 * These readers read .value at call time, so listeners always call the latest callback without
 * being registered again.
 */
private fun readViewerFocusCallback(currentOnFocused: State<() -> Unit>): () -> Unit = currentOnFocused.value
private fun readDiffFocusCallback(currentOnFocused: State<() -> Unit>): () -> Unit = currentOnFocused.value
private fun readHeightCallback(currentOnHeightChanged: State<(Dp) -> Unit>): (Dp) -> Unit = currentOnHeightChanged.value

/**
 * Calculates and updates the ideal height of the diff view.
 */
internal fun updateHeight(
    viewer: EditorDiffViewer,
    maxHeight: Float,
    currentOnHeightChanged: State<(Dp) -> Unit>
) {
    val desired = getPreferredDiffHeight(viewer)
    // Zero or negative heights are not reported, so the caller keeps its previous height.
    if (desired > 0) {
        /**
         * When setting the preferred height, add a small value (0.5f) to account for
         * potential rounding errors in the `Dp` type. This ensures that
         * displaying a partial pixel doesn't result in a scrollbar appearing
         * when it's not warranted.
         */
        readHeightCallback(currentOnHeightChanged).invoke((desired.dp + HEIGHT_ROUNDING_BUFFER).coerceAtMost(maxHeight.dp))
    }
}

/**
 * Composable effect that sets up listeners and lifecycle for an [EditorDiffViewer].
 * Monitors height changes, folding state changes, and persists horizontal/vertical
 * scroll positions.
 *
 * @param viewer The [EditorDiffViewer] instance.
 * @param initialScrollX The horizontal scroll offset to apply on attach.
 * @param initialScrollY The vertical scroll offset to apply on attach.
 * @param onScrollChanged Callback notified when the user scrolls, providing (scrollX, scrollY).
 * @param currentOnFocused State holding the focus change callback.
 * @param maxHeight The maximum height bound in DP.
 * @param currentOnHeightChanged State holding the height update callback.
 */
private fun DisposableEffectScope.diffViewerEffect(
    viewer: EditorDiffViewer,
    initialScrollX: Int,
    initialScrollY: Int,
    onScrollChanged: (Int, Int) -> Unit,
    currentOnFocused: State<() -> Unit>,
    maxHeight: Float,
    currentOnHeightChanged: State<(Dp) -> Unit>
): DisposableEffectResult {
    // Configure all editors for diff display
    val editorsExList = viewer.editors.filterIsInstance<EditorEx>()
    // Editors that are not EditorEx are dropped here and get no configuration or listeners.
    editorsExList.forEach { configureDiffEditor(it) }

    // Only the first editor's scroll position is restored and reported. The other editors are not
    // tracked.
    val primaryEditor = editorsExList.firstOrNull()
    
    // Scroll persistence: Restore saved scroll state to the primary editor
    if (primaryEditor != null) {
        primaryEditor.scrollingModel.scrollHorizontally(initialScrollX)
        primaryEditor.scrollingModel.scrollVertically(initialScrollY)
    }

    // Reports both axes whichever bar moved.
    val scrollListener = AdjustmentListener {
        // Persist scroll state whenever it changes
        primaryEditor?.let { 
            onScrollChanged(
                it.scrollPane.horizontalScrollBar.value, 
                it.scrollPane.verticalScrollBar.value
            ) 
        }
    }
    primaryEditor?.scrollPane?.verticalScrollBar?.addAdjustmentListener(scrollListener)
    primaryEditor?.scrollPane?.horizontalScrollBar?.addAdjustmentListener(scrollListener)

    // Kept in the same order as editorsExList, so dispose can pair each editor with its listener
    // by index.
    val focusListeners = editorsExList.map { editor ->
        val listener = EditorFocusAdapter(editor) { 
            readDiffFocusCallback(currentOnFocused).invoke() 
        }
        editor.contentComponent.addFocusListener(listener)
        listener
    }

    // Recomputes the diff height on resize and after folding changes
    val resizeListener = object : ComponentAdapter() {
        override fun componentResized(e: ComponentEvent?) {
            updateHeight(viewer, maxHeight, currentOnHeightChanged)
        }
    }
    // Folding can change the content height without a resize event, so height is recomputed when a
    // fold batch ends.
    val foldingListener = object : FoldingListener {
        override fun onFoldProcessingEnd() {
            updateHeight(viewer, maxHeight, currentOnHeightChanged)
        }
    }
    // A child of viewer, so the folding listeners go away when either this effect or the viewer is
    // disposed, whichever comes first.
    val disposable = Disposer.newDisposable(viewer, "FoldingListenerDisposable")

    editorsExList.forEach { editor ->
        editor.contentComponent.addComponentListener(resizeListener)
        (editor.foldingModel as? FoldingModelEx)?.addListener(foldingListener, disposable)
    }

    // Initial calculation
    updateHeight(viewer, maxHeight, currentOnHeightChanged)

    // Enable scroll propagation on the viewer component
    enableScrollPropagation(viewer.component)

    return onDispose {
        primaryEditor?.scrollPane?.verticalScrollBar?.removeAdjustmentListener(scrollListener)
        primaryEditor?.scrollPane?.horizontalScrollBar?.removeAdjustmentListener(scrollListener)
        // Removes every folding listener that was registered with this disposable.
        Disposer.dispose(disposable)
        editorsExList.forEachIndexed { index, editor ->
            editor.contentComponent.removeComponentListener(resizeListener)
            // The index matches the order in which the focus listeners were created.
            editor.contentComponent.removeFocusListener(focusListeners[index])
        }
    }
}
