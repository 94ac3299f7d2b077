// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DocumentContent: a diff side
// backed by a document; changes accepted into it go into the document (and so into its file).
package com.intellij.diff.contents

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

open class DocumentContent(val document: Document, val highlightFile: VirtualFile?) : DiffContent() {
  override val text: String get() = document.text
}
