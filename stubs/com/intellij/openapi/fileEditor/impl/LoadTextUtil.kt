// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.LoadTextUtil.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

object LoadTextUtil {
  @JvmStatic fun loadText(file: VirtualFile): CharSequence = String(file.contentsToByteArray(), file.charset)
}
