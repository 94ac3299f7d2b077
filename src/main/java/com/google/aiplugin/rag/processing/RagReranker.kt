package com.google.aiplugin.rag.processing

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.application.readAction

/** Orders BM25 hits for the answer: files in the project's content first, then by score. */
object RagReranker {
  suspend fun rerank(project: Project, results: List<Bm25SearchResult>): List<Bm25SearchResult> {
    val fileIndex = ProjectFileIndex.getInstance(project)
    val inContent = readAction { results.associateWith { fileIndex.isInContent(it.virtualFile) } }
    return results.sortedWith(compareByDescending<Bm25SearchResult> { inContent[it] }.thenByDescending { it.score })
  }
}
