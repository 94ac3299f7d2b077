package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement

/** A declaration found for a symbol, with the strategy that found it, if any. */
data class SymbolSearchResult(val element: PsiElement, val searchStrategy: QualifiedNameSearchStrategy.SearchStrategy? = null)

/** A symbol could not be resolved; [isAiExclude] when an AI-exclude rule blocked it. */
class SymbolResolutionException(val reason: String, val isAiExclude: Boolean = false) : Exception(reason)
