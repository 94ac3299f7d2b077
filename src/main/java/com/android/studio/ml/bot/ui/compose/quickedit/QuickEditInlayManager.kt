/*
 * Shows the Quick Edit panel as a block inlay in an editor and ties everything it creates to that
 * inlay's lifetime. show() removes any previous inlay, pauses the code floating toolbar, and
 * builds a controller with its own coroutine scope and a Compose panel. It then adds the inlay and
 * registers the panel, the controller and a cleanup step on it. Disposing the inlay clears the
 * stored reference, re-enables the toolbar and cancels the scope. hide() takes the stored inlay
 * atomically and disposes it on the event dispatch thread. The controller's close callback and any
 * change of the selected file editor both lead to hide().
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.tools.adtui.compose.StudioTheme
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.ComponentInlayAlignment
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayProperties
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.addComponentInlay
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar
import java.awt.BorderLayout
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.JewelComposePanel

/** Attaches Quick Edit floating command UI as a block inlay. */
class QuickEditInlayManager(
  val project: Project,
  val editor: Editor,
  val modelSetManager: () -> ModelSetManager,
) : Disposable {

  /**
   * Holds at most one live inlay. show() fills it with compareAndSet, and hide() or the inlay's
   * own cleanup clears it.
   */
  private val currentInlay = AtomicReference<Inlay<*>?>()

  /** Displays the Quick Edit UI as a block inlay below [offset]. */
  fun show(offset: Int) {
    // hide() clears the reference at once even when disposal is deferred to the EDT, so the
    // compareAndSet below can succeed.
    hide() // Ensure precedence: hide previous instance
    // Temporarily disable showing the code floating toolbar while the Quick Edit panel is active.
    if (!CodeFloatingToolbar.isTemporarilyDisabled()) {
      // The flag is set back to false when the inlay is disposed, or at once if the inlay could
      // not be created.
      CodeFloatingToolbar.temporarilyDisable(true)
    }
    CodeFloatingToolbar.getToolbar(editor)?.scheduleHide()
    // The floater gets its own scope, independent of the project's lifetime.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val controller =
      QuickEditController(
        project = project,
        editor = editor,
        scope = scope,
        onClose = { hide() },
        modelSetManager = modelSetManager,
      )

    val panel = JewelComposePanel { StudioTheme { QuickEditPanel(controller = controller) } }
    val bottomComponent =
      object : JPanel(BorderLayout()) {
        init {
          add(panel, BorderLayout.CENTER)
        }
      }
    // showAbove(false) places the block below the line at the offset. showWhenFolded(true) keeps
    // it shown inside folded regions.
    var inlayProps = InlayProperties().showAbove(false).showWhenFolded(true)

    val inlay =
      editor.addComponentInlay(
        offset = offset,
        inlayProperties = inlayProps,
        component = bottomComponent,
        alignment = ComponentInlayAlignment.FIT_CONTENT_WIDTH,
      )

    if (inlay != null) {
      // Another show() stored an inlay after this call's hide(). The new inlay is dropped and its
      // scope cancelled.
      if (!currentInlay.compareAndSet(null, inlay)) {
        Disposer.dispose(inlay)
        scope.cancel()
        return
      }

      if (panel is Disposable) {
        Disposer.register(inlay, panel)
      }

      // Because the controller is registered on the inlay, disposing the inlay disposes the
      // controller.
      Disposer.register(inlay, controller)
      Disposer.register(
        inlay,
        Disposable {
          // compareAndSet against this inlay only, so cleanup never clears a newer inlay stored by
          // a later show().
          currentInlay.compareAndSet(inlay, null)
          CodeFloatingToolbar.temporarilyDisable(false)
          scope.cancel()
        },
      )

      // Close on file switch
      project.messageBus
        .connect(inlay)
        .subscribe(
          FileEditorManagerListener.FILE_EDITOR_MANAGER,
          object : FileEditorManagerListener {
            override fun selectionChanged(event: FileEditorManagerEvent) {
              // onClose runs hide(), which disposes the inlay and with it this message bus
              // connection.
              controller.onClose()
            }
          },
        )

      // Resize the inlay whenever the controller's state changes.
      scope.launch(Dispatchers.EDT) { controller.state.collect { inlay.update() } }

      // Relayout the panel whenever the controller's state changes.
      scope.launch(Dispatchers.EDT) {
        controller.state.collect {
          panel.revalidate()
          bottomComponent.revalidate()
          inlay.update()
        }
      }
    } else {
      // No inlay owns the controller or scope here, so both are released directly.
      scope.cancel()
      Disposer.dispose(controller)
      CodeFloatingToolbar.temporarilyDisable(false)
    }

    // Runs on a later EDT event. The project may have been closed by then, hence the isDisposed
    // check.
    SwingUtilities.invokeLater {
      if (!project.isDisposed) {
        IdeFocusManager.getInstance(project).requestFocus(panel, true)
        editor.scrollingModel.scrollTo(
          editor.offsetToLogicalPosition(offset),
          ScrollType.MAKE_VISIBLE,
        )
      }
    }
  }

  fun hide() {
    val inlayToDispose = currentInlay.getAndSet(null) ?: return
    // Disposal is done on the event dispatch thread, immediately if already on it, otherwise
    // queued.
    if (SwingUtilities.isEventDispatchThread()) {
      Disposer.dispose(inlayToDispose)
    } else {
      SwingUtilities.invokeLater { Disposer.dispose(inlayToDispose) }
    }
  }

  /**
   * Disposing the manager removes any inlay it is currently showing.
   */
  override fun dispose() {
    hide()
  }
}
