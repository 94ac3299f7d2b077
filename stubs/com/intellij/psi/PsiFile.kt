// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFile.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

interface PsiFile : PsiNamedElement {
  val virtualFile: VirtualFile
  override val name: String get() = virtualFile.name
  val fileType: FileType get() = virtualFile.fileType
  val viewProvider: FileViewProvider
  val fileDocument: Document get() = viewProvider.document!!
  override val containingFile: PsiFile? get() = this

  /** The innermost leaf at [offset], or null where the file has no leaf (whitespace, punctuation). */
  fun findElementAt(offset: Int): PsiElement?
}

/** Stand-in for the IntelliJ Platform's com.intellij.psi.FileViewProvider. */
interface FileViewProvider {
  val document: Document?
  val virtualFile: VirtualFile
}
