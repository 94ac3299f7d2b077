/*
 * Builds a Compose modifier that sends the quick-edit component's keys to a
 * QuickEditShortcutHandler. Raw key events go first through onPreviewKeyEvent. Each
 * interceptAction call then catches IntelliJ keymap actions (enter, delete, caret moves,
 * clipboard, home/end) at the IDE event queue. It does this only while the element has focus, by
 * registering a dispatcher on focus gain and disposing it on focus loss. A helper also checks
 * whether a KeyStroke is the first stroke of any keyboard shortcut bound to an action in the
 * active keymap.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo

import java.awt.event.KeyEvent

import javax.swing.KeyStroke

@Composable
fun getSystemEditorKeyOverrideModifier(
    controller: QuickEditController,
    canSubmitQuery: () -> Boolean,
): Modifier {
    // Collecting the flow as state recomposes on each change, and the remember keys then build a
    // new handler, so it always sees the current generating flag; a caller that passes a fresh
    // canSubmitQuery lambda each recomposition rebuilds it every time too.
    val isGenerating by controller.isGenerating.collectAsState()
    val handler =
        remember(controller, canSubmitQuery, isGenerating) {
            QuickEditShortcutHandler(controller, canSubmitQuery, isGenerating)
        }

    // Each chained interceptAction registers its own dispatcher, so the action-ID groups below are
    // matched independently.
    return Modifier
        .onPreviewKeyEvent { handler.handleKeyEvent(it) }
        .interceptAction("EditorEnter") { handler.onEnter() }
        .interceptAction("EditorBackSpace") {
            // On macOS the Command key, elsewhere Control, becomes the flag passed to the handler.
            val isMac = SystemInfo.isMac
            handler.onBackspace(if (isMac) it.isMetaDown else it.isControlDown)
        }
        .interceptAction("EditorDelete", "\$Delete") {
            val isMac = SystemInfo.isMac
            handler.onDelete(if (isMac) it.isMetaDown else it.isControlDown)
        }
        .interceptAction(
            "EditorLeft",
            "EditorLeftWithSelection",
        ) { handler.onMoveLeft(it.isShiftDown, false) }
        .interceptAction(
            "EditorPreviousWord",
            "EditorPreviousWordWithSelection",
        ) { handler.onMoveLeft(it.isShiftDown, true) }
        .interceptAction(
            "EditorRight",
            "EditorRightWithSelection",
        ) { handler.onMoveRight(it.isShiftDown, false) }
        .interceptAction(
            "EditorNextWord",
            "EditorNextWordWithSelection",
        ) { handler.onMoveRight(it.isShiftDown, true) }
        .interceptAction("EditorEscape") { handler.onEscape() }
        .interceptAction("\$SelectAll") { handler.onSelectAll() }
        .interceptAction("\$Copy", "EditorCopy") { handler.onCopy() }
        .interceptAction("\$Cut", "EditorCut") { handler.onCut() }
        .interceptAction("\$Paste", "EditorPaste") { handler.onPaste() }
        .interceptAction(
            "EditorLineStart",
            "EditorLineStartWithSelection",
            "EditorTextStart",
            "EditorTextStartWithSelection",
        ) { handler.onHome(it.isShiftDown) }
        .interceptAction(
            "EditorLineEnd",
            "EditorLineEndWithSelection",
            "EditorTextEnd",
            "EditorTextEndWithSelection",
        ) { handler.onEnd(it.isShiftDown) }
}

/**
 * composed gives every call site its own focus flag and dispatcher lifecycle.
 */
private fun Modifier.interceptAction(
    vararg actionIds: String,
    onAction: (KeyEvent) -> Boolean,
): Modifier =
    this.composed {
        // The dispatcher lives for a whole focus period, so it reads the lambda through this state
        // to reach a handler rebuilt meanwhile without re-registering.
        val currentOnAction by rememberUpdatedState(onAction)
        var isFocused by remember { mutableStateOf(false) }

        // Keyed on focus, the effect re-runs on every focus change, tearing down the old
        // registration before any new one.
        DisposableEffect(isFocused) {
            if (isFocused) {
                val parentDisposable = Disposer.newDisposable("QuickEditActionDispatcher")
                val dispatcher =
                    IdeEventQueue.EventDispatcher { e ->
                        if (e is KeyEvent && e.id == KeyEvent.KEY_PRESSED) {
                            // Use KeymapUtil to check if the event matches any of our registered
                            // actions
                            val isActionMatch = actionIds.any { id -> KeymapUtil.isEventForAction(e, id) }

                            if (isActionMatch) {
                                // The handler's Boolean is returned as the dispatch result, so
                                // true consumes the event and false leaves it to normal IDE
                                // handling.
                                currentOnAction(e)
                            } else {
                                false // Let the event pass through to default handling
                            }
                        } else {
                            false
                        }
                    }

                // Register on the IDE event queue
                IdeEventQueue.getInstance().addDispatcher(dispatcher, parentDisposable)
                // Disposing the parent removes the dispatcher when focus is lost or the element
                // leaves composition.
                onDispose { Disposer.dispose(parentDisposable) }
            } else {
                onDispose {}
            }
        }

        // This focus flag is what drives the effect above.
        onFocusChanged { isFocused = it.isFocused }
    }

/**
 * Helper to check if a KeyStroke matches a shortcut of an IntelliJ Action ID in the active keymap.
 */
fun isKeystrokeForAction(id: String, stroke: KeyStroke): Boolean {
    // An action with no shortcuts yields an empty array, so the check below returns false.
    val shortcuts = KeymapUtil.getActiveKeymapShortcuts(id).shortcuts
    // Only the first keystroke is compared, so for a two-stroke shortcut such as Ctrl+K then
    // Ctrl+C, a Ctrl+K stroke matches; mouse and other non-keyboard shortcuts are skipped.
    return shortcuts.any {
        it is KeyboardShortcut && stroke == it.firstKeyStroke
    }
}
