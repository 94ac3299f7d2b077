package com.android.studio.ml.journeys.view

import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.compose.JourneysEditorView
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.JewelComposePanel

/**
 * The journey editor of one `*.journey.xml` file: its view model (loaded from the file), the
 * controller that writes edits back to it, and their Compose view.
 */
class JourneysFileEditor(project: Project, override val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  // No project system here hands out a journeys run token, so a plain run on a device stays off.
  val model = JourneysEditorViewModel(project, file, null, this)
  val controller: JourneysEditorViewListener = JourneysEditorController(project, file, model)

  init {
    model.refreshDataAsync()
  }

  override val component: JComponent by lazy { JewelComposePanel { JourneysEditorView(model, controller) } }
  override val preferredFocusedComponent: JComponent? get() = component
  override val name: String get() = "Journey"
  override val isValid: Boolean get() = file.isValid
  override val isModified: Boolean get() = false

  override fun dispose() {}
}
