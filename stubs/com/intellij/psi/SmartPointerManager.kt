// Stand-in for the IntelliJ Platform's com.intellij.psi.SmartPointerManager: a pointer finds its
// declaration again by file and qualified name after the file is parsed anew.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.impl.PlainDeclaration
import com.intellij.psi.impl.PlainPsiFile

class SmartPointerManager private constructor(private val project: Project) {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> {
    val file = element.containingFile?.virtualFile
    val name = (element as? PlainDeclaration)?.qualifiedName
    // Unlike the platform's pointers, the offset does not follow edits; a declaration is found
    // again by the first declaration with the same qualified name.
    val offset = element.textRange.startOffset
    val isFile = element is PsiFile
    return object : SmartPsiElementPointer<E> {
      override val project: Project get() = this@SmartPointerManager.project

      @Suppress("UNCHECKED_CAST")
      override val element: E?
        get() {
          if (file == null || !file.isValid) return if (file == null) element else null
          val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile ?: return null
          if (isFile) return psi as E
          if (name != null) return psi.declarations.firstOrNull { it.qualifiedName == name } as E?
          return (psi.findElementAt(offset) ?: psi) as? E
        }
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): SmartPointerManager = SmartPointerManager(project)
  }
}
