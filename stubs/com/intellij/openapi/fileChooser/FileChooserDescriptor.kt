// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptor: what a chooser offers.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

open class FileChooserDescriptor(
  val isChooseFiles: Boolean,
  val isChooseFolders: Boolean,
  val isChooseJars: Boolean,
  val isChooseJarsAsFiles: Boolean,
  val isChooseJarContents: Boolean,
  val isChooseMultiple: Boolean,
) {
  var title: String? = null
    private set
  var description: String? = null
    private set
  var isShowHiddenFiles: Boolean = false
    private set
  var extensionFilter: Pair<String?, List<String>>? = null
    private set

  fun withTitle(title: String?): FileChooserDescriptor = apply { this.title = title }

  fun withDescription(description: String?): FileChooserDescriptor = apply { this.description = description }

  fun withShowHiddenFiles(show: Boolean): FileChooserDescriptor = apply { isShowHiddenFiles = show }

  fun withExtensionFilter(extension: String): FileChooserDescriptor = apply { extensionFilter = null to listOf(extension) }

  fun withExtensionFilter(label: String?, vararg extensions: String): FileChooserDescriptor = apply { extensionFilter = label to extensions.toList() }

  /** Whether the chooser offers [file]. */
  open fun isFileSelectable(file: VirtualFile?): Boolean {
    // Ignores the jar flags, which IntelliJ's descriptor applies to archive files.
    file ?: return false
    if (file.isDirectory) return isChooseFolders
    if (!isChooseFiles) return false
    val extensions = extensionFilter?.second ?: return true
    return extensions.any { it.equals(file.extension, ignoreCase = true) }
  }
}
