// Stand-in for the IntelliJ Platform's com.intellij.openapi.ide.CopyPasteManager: the system clipboard
// (a clipboard of its own where the machine has none).
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  private val clipboard: Clipboard =
    if (GraphicsEnvironment.isHeadless()) Clipboard("stand-in") else runCatching { Toolkit.getDefaultToolkit().systemClipboard }.getOrElse { Clipboard("stand-in") }

  /**
   * Only the clipboard is set here, while the platform's manager also records the content in its
   * copy history.
   */
  fun setContents(content: Transferable) = clipboard.setContents(content, null)

  val contents: Transferable? get() = runCatching { clipboard.getContents(null) }.getOrNull()

  fun <T> getContents(flavor: DataFlavor): T? {
    @Suppress("UNCHECKED_CAST")
    return runCatching { contents?.getTransferData(flavor) as T? }.getOrNull()
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
