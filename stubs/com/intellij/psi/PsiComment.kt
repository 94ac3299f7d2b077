// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiComment.
package com.intellij.psi

interface PsiComment : PsiElement
