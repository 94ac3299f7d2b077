// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClass: a Java class, or a class of the
// Java view of Kotlin code.
package com.intellij.psi

interface PsiClass : PsiMember, PsiNameIdentifierOwner {
  val qualifiedName: String?

  /** The methods named [name] declared in the class (the plain PSI knows no inherited members). */
  fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod> =
    children.filterIsInstance<PsiMethod>().filter { it.name == name }.toTypedArray()

  /** The field named [name] declared in the class, or null. */
  fun findFieldByName(name: String, checkBases: Boolean): PsiField? = children.filterIsInstance<PsiField>().firstOrNull { it.name == name }
}
