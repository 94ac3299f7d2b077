// Stands in for the Kotlin plug-in's PSI base types org.jetbrains.kotlin.psi.KtElement and
// KtExpression: elements of a Kotlin file.
package org.jetbrains.kotlin.psi

import com.intellij.psi.PsiElement

interface KtElement : PsiElement

interface KtExpression : KtElement
