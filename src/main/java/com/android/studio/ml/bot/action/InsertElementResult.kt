package com.android.studio.ml.bot.action

import com.intellij.psi.PsiElement

/** Where insertion goes on after one element was inserted, and the elements that it added. */
data class InsertElementResult(val nextOffset: Int, val addedElements: List<PsiElement>)
