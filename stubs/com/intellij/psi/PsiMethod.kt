// Stands in for the IDE's Java PSI com.intellij.psi.PsiMethod: a method of a Java class, or a Kotlin
// function seen as a Java method (top-level ones sit in the file's facade class).
package com.intellij.psi

interface PsiMethod : PsiMember, PsiNameIdentifierOwner
