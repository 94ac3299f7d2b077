// Stands in for the IDE's Java PSI com.intellij.psi.PsiField: a field of a Java class, or a Kotlin
// property seen as a Java field (top-level ones sit in the file's facade class).
package com.intellij.psi

interface PsiField : PsiMember, PsiNameIdentifierOwner
