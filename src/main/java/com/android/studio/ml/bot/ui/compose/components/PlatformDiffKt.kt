/*
 * Embeds a pooled platform editor in Compose. It shows plain text when headless, and a spinner
 * until an editor has been borrowed. Editors are borrowed from PlatformEditorPool under a key of
 * content hash, file name and theme, and are released to it with the session disposable, or the
 * project, whenever those inputs change. Borrowing waits for scrolling to stop. Once an editor
 * exists, it is given the saved scroll and height state and placed in a Swing panel whose height
 * follows that state.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.GraphicsEnvironment
import javax.swing.JPanel
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

/**
 * Default cap on the viewer height. Callers can lower or raise it with maxHeight.
 */
private val MAX_HEIGHT = 1200.dp

/**
 * A Compose wrapper that embeds an [EditorEx] from the [PlatformEditorPool].
 *
 * @param content The text content to display.
 * @param fileName Used to resolve the [com.intellij.openapi.fileTypes.FileType] for syntax highlighting.
 * @param project The project context.
 * @param backgroundColor Optional background color override.
 * @param modifier Compose modifier for sizing/padding.
 * @param maxHeight Maximum height. The viewer will not grow beyond this value.
 * @param onFocused Callback invoked when the user clicks or focuses this editor.
 */
@Composable
fun PlatformViewer(
    content: String,
    fileName: String,
    project: Project,
    backgroundColor: Color?,
    modifier: Modifier = Modifier,
    maxHeight: Dp = MAX_HEIGHT,
    onFocused: () -> Unit = {},
    isScrollInProgress: Boolean = false,
) {
    // With no display there is no AWT, so no editor can be embedded and the raw text is shown
    // instead.
    if (GraphicsEnvironment.isHeadless()) {
        return Text(content, modifier)
    }

    val pool = PlatformEditorPool.getInstance(project)
    val sessionDisposable = LocalSessionDisposable.current
    // The release parent falls back to the project when no session disposable is provided in the
    // composition.
    val parentDisposable = sessionDisposable ?: project
    val fileType = remember(fileName) {
        FileTypeManager.getInstance().getFileTypeByFileName(fileName)
    }
    
    // Editor creation is deferred until scrolling has stopped
    val isLoaded = remember(content) { mutableStateOf(!isScrollInProgress) }
    
    // This only ever sets the flag to true. An editor that is already loaded stays loaded through
    // later scrolls, and only new content resets the flag.
    LaunchedEffect(isScrollInProgress, content) {
        if (!isScrollInProgress) {
            isLoaded.value = true
        }
    }

    val lines = remember(content) { content.lineSequence().count() }
    // Sizes the placeholder before the editor exists. Ten lines give 10*20+32 = 232dp, while a
    // hundred lines give 2032dp, which is clamped down to maxHeight.
    val estimatedHeight = remember(lines, maxHeight) {
        (lines * 20 + 32).dp.coerceIn(MIN_HEIGHT_LIMIT, maxHeight)
    }
    
    val themeName = JewelTheme.name
    val editorKey = remember(content, fileName, themeName) {
        EditorKey(content.hashCode(), fileName, themeName)
    }

    // The state is recreated with each new key, so the placeholder shows until the new editor is
    // borrowed.
    val editor = remember(editorKey) { mutableStateOf<EditorEx?>(null) }
    
    // Every borrow is paired with a release in onDispose. A change to any key first releases the
    // old editor and then borrows again.
    DisposableEffect(isLoaded.value, editorKey, content, fileType, backgroundColor, parentDisposable) {
        if (!isLoaded.value) {
            onDispose {}
        } else {
            val e = pool.borrow(editorKey, content, fileType, backgroundColor)
            editor.value = e
            onDispose { pool.release(e, parentDisposable) }
        }
    }

    // Offsets are kept per editor key, so they survive recomposition and saved-state restore for
    // the same content.
    val scrollX = rememberSaveable(editorKey) { mutableIntStateOf(0) }
    val scrollY = rememberSaveable(editorKey) { mutableIntStateOf(0) }

    val activeEditor = editor.value
    // The placeholder uses the estimated height to limit the layout jump when the editor appears.
    if (activeEditor == null) {
        Box(
            modifier = modifier.height(estimatedHeight).fillMaxWidth().testTag("PlatformViewerPlaceholder"),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
        return
    }

    val exactHeight = remember(content) { mutableStateOf(estimatedHeight) }

    // Listeners read the latest callback through this state, so a new lambda does not force them
    // to be reattached.
    val updatedOnFocused = rememberUpdatedState(onFocused)
    DisposableEffect(activeEditor) {
        // Scroll and height are restored before the listeners attach.
        restoreScroll(activeEditor, scrollX, scrollY, exactHeight, maxHeight)
        val listener = attachListeners(activeEditor, scrollX, scrollY, exactHeight, maxHeight, updatedOnFocused)
        
        onDispose {
            detachListeners(activeEditor, listener)
        }
    }

    // The panel is created once. Its dispose step removes the editor's components whenever the
    // editor changes or the viewer leaves composition.
    val wrapper = remember { JPanel(BorderLayout()) }
    DisposableEffect(activeEditor, wrapper) {
        setupWrapper(wrapper, activeEditor)
        onDispose {
            wrapper.removeAll()
        }
    }

    Box(modifier = modifier.height(exactHeight.value), contentAlignment = Alignment.TopStart) {
        SwingPanel(
            factory = { wrapper },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
