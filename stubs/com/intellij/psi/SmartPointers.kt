// Stand-in for the IntelliJ Platform's com.intellij.psi smart-pointer extension (SmartPointersKt).
package com.intellij.psi

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> =
  SmartPointerManager.getInstance(project).createSmartPsiElementPointer(this)
