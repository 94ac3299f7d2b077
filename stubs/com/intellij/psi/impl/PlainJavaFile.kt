// Stands in for the IDE's Java PSI of a .java file (PsiJavaFile with its PsiClass, PsiMethod and
// PsiField elements): the plain parse of the file (PlainPsiFile), its declarations made as Java PSI.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod

class PlainJavaFile(project: Project, virtualFile: VirtualFile, text: String) : PlainPsiFile(project, virtualFile, text), PsiClassOwner {
  override fun newDeclaration(kind: PlainDeclaration.Kind, keyword: String?, name: String, nameRange: TextRange, range: TextRange): PlainDeclaration =
    when (kind) {
      PlainDeclaration.Kind.CLASS -> PlainJavaClass(this, name, nameRange, range)
      PlainDeclaration.Kind.METHOD -> PlainJavaMethod(this, name, nameRange, range)
      PlainDeclaration.Kind.FIELD -> PlainJavaField(this, name, nameRange, range)
      else -> super.newDeclaration(kind, keyword, name, nameRange, range)
    }
}

/** A Java class (or interface, enum, record); nested ones have their outer class as containing class. */
class PlainJavaClass(file: PlainJavaFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.CLASS, name, nameRange, range), PsiClass {
  override val containingClass: PsiClass? get() = parent as? PsiClass
}

class PlainJavaMethod(file: PlainJavaFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.METHOD, name, nameRange, range), PsiMethod {
  override val containingClass: PsiClass? get() = parent as? PsiClass
}

class PlainJavaField(file: PlainJavaFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.FIELD, name, nameRange, range), PsiField {
  override val containingClass: PsiClass? get() = parent as? PsiClass
}
