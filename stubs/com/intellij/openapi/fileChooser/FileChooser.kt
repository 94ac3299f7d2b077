// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooser: a Swing file chooser over real
// files. In unit-test mode no chooser shows: a test sets testChoice.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.util.function.Consumer
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

object FileChooser {
  /** What the chooser answers in unit-test mode (nothing chosen when empty). */
  @Volatile var testChoice: List<VirtualFile> = emptyList()

  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
    choose(descriptor, null, toSelect).toTypedArray()

  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> =
    choose(descriptor, parent, toSelect).toTypedArray()

  @JvmStatic fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: Consumer<in List<VirtualFile>>) {
    val chosen = choose(descriptor, null, toSelect)
    if (chosen.isNotEmpty()) callback.accept(chosen)
  }

  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    choose(descriptor, null, toSelect).firstOrNull()

  @JvmStatic fun chooseFile(descriptor: FileChooserDescriptor, parent: Component?, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    choose(descriptor, parent, toSelect).firstOrNull()

  private fun choose(descriptor: FileChooserDescriptor, parent: Component?, toSelect: VirtualFile?): List<VirtualFile> {
    if (ApplicationManager.getApplication().isUnitTestMode) return testChoice.filter { descriptor.isFileSelectable(it) }
    return invokeAndWaitIfNeeded {
      // Opens in toSelect's folder without preselecting it, whereas IntelliJ's chooser selects
      // toSelect itself.
      val chooser = JFileChooser(toSelect?.let { if (it.isDirectory) it.path else it.parent?.path })
      chooser.dialogTitle = descriptor.title
      chooser.isMultiSelectionEnabled = descriptor.isChooseMultiple
      chooser.isFileHidingEnabled = !descriptor.isShowHiddenFiles
      // The descriptor's jar flags are ignored here, unlike IntelliJ, which can offer jars and
      // their contents.
      chooser.fileSelectionMode = when {
        descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
        descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
        else -> JFileChooser.FILES_ONLY
      }
      descriptor.extensionFilter?.let { (label, extensions) ->
        chooser.fileFilter = FileNameExtensionFilter(label ?: extensions.joinToString(), *extensions.toTypedArray())
      }
      if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return@invokeAndWaitIfNeeded emptyList()
      val files = if (descriptor.isChooseMultiple) chooser.selectedFiles.toList() else listOfNotNull(chooser.selectedFile)
      files.mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }.filter { descriptor.isFileSelectable(it) }
    }
  }
}
