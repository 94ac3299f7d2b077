// Stands in for the Kotlin plug-in's declaration PSI (org.jetbrains.kotlin.psi.KtDeclaration,
// KtFunction, KtNamedFunction, KtClassOrObject, KtClass, KtObjectDeclaration, KtProperty,
// KtParameter): the declarations the plain parse of a Kotlin file finds (see KtFile), with their
// names, ranges and nesting. The plain parse finds no parameters.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.PlainDeclaration
import org.jetbrains.kotlin.name.FqName

interface KtDeclaration : KtExpression, PsiNamedElement

interface KtFunction : KtDeclaration

interface KtClassOrObject : KtDeclaration {
  /** The qualified name, e.g. `pkg.Outer.Inner`. */
  val fqName: FqName?
}

class KtNamedFunction(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.METHOD, name, nameRange, range), KtFunction

class KtClass(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.CLASS, name, nameRange, range), KtClassOrObject {
  override val fqName: FqName get() = FqName(qualifiedName)
}

class KtObjectDeclaration(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.CLASS, name, nameRange, range), KtClassOrObject {
  override val fqName: FqName get() = FqName(qualifiedName)
}

class KtProperty(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.FIELD, name, nameRange, range), KtDeclaration {
  /** Declared inside a function body rather than in a class or at top level. */
  val isLocal: Boolean get() = containers.lastOrNull()?.kind == Kind.METHOD
}

class KtParameter(file: KtFile, name: String, nameRange: TextRange, range: TextRange) :
  PlainDeclaration(file, Kind.FIELD, name, nameRange, range), KtDeclaration
