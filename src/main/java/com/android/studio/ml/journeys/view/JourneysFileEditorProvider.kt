/*
 * Registers the journey editor for files whose names end in `.journey.xml`; being dumb aware, it
 * is offered while indexes are still being built.
 */
package com.android.studio.ml.journeys.view

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens `*.journey.xml` files in the journey editor ([JourneysFileEditor]) instead of the text editor. */
class JourneysFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file.name.endsWith(".journey.xml")

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = JourneysFileEditor(project, file)

  override fun getEditorTypeId(): String = "journeys-editor"

  /**
   * Hides the default text editor, so only the journey editor shows for such files.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
