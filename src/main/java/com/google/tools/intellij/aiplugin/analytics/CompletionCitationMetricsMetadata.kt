package com.google.tools.intellij.aiplugin.analytics

/** How many citations (of web sources, and of the prompt's files) the code offered to the user carried. */
data class CompletionCitationMetricsMetadata(val citationCount: Int, val promptCitationCount: Int)
