package com.google.aiplugin.rag.bm25

/** Keys of the execution data the BM25 tools record. */
object Bm25Constants {
  const val KEY_BM25 = "bm25_results"
  const val KEY_GREP = "grep_results"
  const val KEY_FIND_FILES = "find_files_results"
  const val KEY_RESOURCES = "resource_results"
  const val KEY_GENERATED = "generated_results"
  const val KEY_TOTAL_INDEXED_DOCS = "total_indexed_docs"
}
