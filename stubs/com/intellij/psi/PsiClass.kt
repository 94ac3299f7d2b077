// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiClass: a Java class, or a class of the
// Java view of Kotlin code.
package com.intellij.psi

interface PsiClass : PsiMember, PsiNameIdentifierOwner {
  val qualifiedName: String?
}
