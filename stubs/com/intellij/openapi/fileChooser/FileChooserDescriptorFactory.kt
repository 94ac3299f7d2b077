// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDescriptorFactory.
package com.intellij.openapi.fileChooser

object FileChooserDescriptorFactory {
  @JvmStatic fun createSingleFolderDescriptor() = FileChooserDescriptor(false, true, false, false, false, false)

  @JvmStatic fun createSingleFileDescriptor() = FileChooserDescriptor(true, false, false, false, false, false)

  @JvmStatic fun createMultipleFilesNoJarsDescriptor() = FileChooserDescriptor(true, false, false, false, false, true)

  @JvmStatic fun createSingleFileOrFolderDescriptor() = FileChooserDescriptor(true, true, false, false, false, false)
}
