// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiCompiledElement (the stand-in has no
// compiled classes).
package com.intellij.psi

interface PsiCompiledElement : PsiElement
