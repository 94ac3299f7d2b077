// Stands in for the Kotlin plug-in's org.jetbrains.kotlin.psi.KtFile: a .kt/.kts file as the plain
// parse sees it (com.intellij.psi.impl.PlainPsiFile), its declarations made as Kotlin PSI
// (functions, classes, objects, properties).
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.impl.PlainDeclaration
import com.intellij.psi.impl.PlainPsiFile
import org.jetbrains.kotlin.name.FqName

class KtFile(project: Project, virtualFile: VirtualFile, text: String) : PlainPsiFile(project, virtualFile, text), KtElement, PsiClassOwner {
  val packageFqName: FqName get() = FqName(packageName)

  val isScript: Boolean get() = virtualFile.extension == "kts"

  override fun newDeclaration(kind: PlainDeclaration.Kind, keyword: String?, name: String, nameRange: TextRange, range: TextRange): PlainDeclaration =
    when (keyword) {
      "fun" -> KtNamedFunction(this, name, nameRange, range)
      "class", "interface", "enum" -> KtClass(this, name, nameRange, range)
      "object" -> KtObjectDeclaration(this, name, nameRange, range)
      "val", "var" -> KtProperty(this, name, nameRange, range)
      else -> super.newDeclaration(kind, keyword, name, nameRange, range)
    }
}
