package com.google.aiplugin.rag.processing

import com.intellij.openapi.vfs.VirtualFile

/** One BM25 hit: the file, its score and the snippet that matched. */
data class Bm25SearchResult(val virtualFile: VirtualFile, val score: Float, val matchingText: String)
