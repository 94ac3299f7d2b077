// Stands in for the IDE's Java PSI com.intellij.psi.PsiClassOwner: a file holding classes (Java or
// Kotlin), with the package it declares.
package com.intellij.psi

interface PsiClassOwner : PsiFile {
  /** The declared package, or "". */
  val packageName: String

  /** The file's top-level classes. */
  val classes: Array<PsiClass>
    get() = children.filterIsInstance<PsiClass>().toTypedArray()
}
