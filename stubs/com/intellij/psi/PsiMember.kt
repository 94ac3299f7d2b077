// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiMember: a member of a Java class (or
// of the Java view of a Kotlin file).
package com.intellij.psi

interface PsiMember : PsiElement {
  val containingClass: PsiClass?
}
