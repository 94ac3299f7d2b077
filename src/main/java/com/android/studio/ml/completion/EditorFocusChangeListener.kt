/*
 * Keeps a list of status bar widgets and asks each one to refresh whenever any editor's content
 * component gains focus. The init block attaches one shared focus listener to every editor that
 * already exists. An editor factory listener, tied to the application's lifetime, attaches the
 * same listener to each editor created later. Widgets join through addWidget and leave when they
 * are disposed. The list is copy-on-write, so a focus event can iterate it while widgets are being
 * added or removed.
 */
package com.android.studio.ml.completion

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Disposer
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.util.concurrent.CopyOnWriteArrayList

/** Tells the completion widgets to look again when an editor gets the focus. */
@Service(Service.Level.APP)
class EditorFocusChangeListener {
  private val widgets = CopyOnWriteArrayList<SmlInlineCompletionStatusBarWidgetFactory.Widget>()

  private val focusListener =
    object : FocusAdapter() {
      override fun focusGained(e: FocusEvent) {
        widgets.forEach { it.refreshStatus("editor focus changed") }
      }
    }

  init {
    val factory = EditorFactory.getInstance()
    // This covers only the editors that exist when the service is created; editors opened later
    // get the listener through editorCreated below.
    factory.allEditors.forEach { it.contentComponent.addFocusListener(focusListener) }
    factory.addEditorFactoryListener(
      object : EditorFactoryListener {
        override fun editorCreated(event: EditorFactoryEvent) {
          event.editor.contentComponent.addFocusListener(focusListener)
        }
      },
      ApplicationManager.getApplication(),
    )
  }

  /** Refreshes [widget] on focus changes until it is disposed. */
  fun addWidget(widget: SmlInlineCompletionStatusBarWidgetFactory.Widget) {
    widgets.add(widget)
    // Removing the widget on disposal means a disposed widget gets no more refreshes and is not
    // kept alive by this list.
    Disposer.register(widget) { widgets.remove(widget) }
  }

  companion object {
    @JvmStatic fun getInstance(): EditorFocusChangeListener = ApplicationManager.getApplication().getService(EditorFocusChangeListener::class.java)
  }
}
