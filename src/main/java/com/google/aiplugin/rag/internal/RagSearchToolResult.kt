package com.google.aiplugin.rag.internal

/** One file found by the code search, with its snippet and the content root it lies under. */
data class MatchingFile(val path: String, val matchingText: String, val contentRootPath: String)

data class RagSearchToolResult(val matchingFiles: List<MatchingFile>)
