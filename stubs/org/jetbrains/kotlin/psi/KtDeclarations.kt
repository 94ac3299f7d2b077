// Stands in for the Kotlin plug-in's declaration PSI (org.jetbrains.kotlin.psi.KtDeclaration,
// KtFunction, KtNamedFunction, KtClassOrObject, KtClass, KtObjectDeclaration, KtProperty,
// KtParameter): the declarations the plain parse of a Kotlin file finds (see KtFile), with their
// names, ranges and nesting. The plain parse finds no parameters. Functions, classes, objects and
// properties are also their own Java view (the IDE's light classes): PsiMethod, PsiClass, PsiField,
// top-level functions and properties in the file's facade class (KtLightClassForFacade).
package org.jetbrains.kotlin.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.PlainDeclaration
import org.jetbrains.kotlin.asJava.classes.KtLightClassForFacade
import org.jetbrains.kotlin.name.FqName

interface KtDeclaration : KtExpression, PsiNamedElement

interface KtFunction : KtDeclaration

interface KtClassOrObject : KtDeclaration {
  /** The qualified name, e.g. `pkg.Outer.Inner`. */
  val fqName: FqName?
}

class KtNamedFunction(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.METHOD, name, nameRange, range), KtFunction, PsiMethod {
  override val containingClass: PsiClass? get() = javaContainingClass(this)
}

class KtClass(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.CLASS, name, nameRange, range), KtClassOrObject, PsiClass {
  override val fqName: FqName get() = FqName(qualifiedName)
  override val containingClass: PsiClass? get() = parent as? PsiClass
}

class KtObjectDeclaration(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.CLASS, name, nameRange, range), KtClassOrObject, PsiClass {
  override val fqName: FqName get() = FqName(qualifiedName)
  override val containingClass: PsiClass? get() = parent as? PsiClass
}

class KtProperty(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.FIELD, name, nameRange, range), KtDeclaration, PsiField {
  override val containingClass: PsiClass? get() = javaContainingClass(this)

  /** Declared inside a function body rather than in a class or at top level. */
  val isLocal: Boolean get() = containers.lastOrNull()?.kind == Kind.METHOD
}

class KtParameter(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.FIELD, name, nameRange, range), KtDeclaration

/** The Java class of a function or property: the file's facade at top level, the enclosing class or object, or none (local). */
private fun javaContainingClass(member: PlainDeclaration): PsiClass? =
  when (val parent = member.parent) {
    is KtFile -> KtLightClassForFacade(parent)
    else -> parent as? PsiClass
  }
