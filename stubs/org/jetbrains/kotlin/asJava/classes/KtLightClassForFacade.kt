// Stands in for the Kotlin plug-in's KtLightClassForFacade: the Java view of a Kotlin file's
// facade class (e.g. MainKt), which holds the file's top-level functions and properties.
package org.jetbrains.kotlin.asJava.classes

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile

class KtLightClassForFacade(val file: KtFile) : PsiClass {
  val facadeClassFqName: FqName get() = JvmFileClassUtil.getFileClassInfoNoResolve(file).facadeClassFqName

  override val qualifiedName: String get() = facadeClassFqName.asString()
  override val name: String get() = facadeClassFqName.shortName().asString()
  override val nameIdentifier: PsiElement? get() = null
  override val containingClass: PsiClass? get() = null
  override val project: Project get() = file.project
  override val containingFile: PsiFile get() = file
  override val parent: PsiElement get() = file
  override val textRange: TextRange get() = file.textRange
  override val text: String get() = file.text

  /** The file's top-level declarations other than classes and objects. */
  override val children: Array<PsiElement>
    get() = file.declarations.filter { it.parent === file && it !is KtClassOrObject }.toTypedArray()

  override fun equals(other: Any?): Boolean = other is KtLightClassForFacade && other.file == file

  override fun hashCode(): Int = file.hashCode()

  override fun toString(): String = "KtLightClassForFacade:$qualifiedName"
}
