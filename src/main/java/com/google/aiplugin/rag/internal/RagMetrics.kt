/*
 * Logging helpers for index and tool events: errors become warnings, and counts and timings become
 * info lines.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger

// Index and tool metrics go to the log; there is no telemetry backend.
private val LOG = Logger.getInstance("#com.google.aiplugin.rag.metrics")

fun reportRagIndexError(message: String, e: Throwable? = null, indexer: RagIndexer? = null) {
  // Adds the indexer's class name in parentheses when an indexer is given, and nothing otherwise.
  LOG.warn("RAG index error${indexer?.let { " (${it::class.java.simpleName})" } ?: ""}: $message", e)
}

fun reportRagIndexMetrics(files: Int, ktFiles: Int, javaFiles: Int, generatedFiles: Int, avgMillisPerFile: Long) {
  // The per-kind counts are logged alongside the file total, and avgMillisPerFile is logged as
  // passed in.
  LOG.info("RAG index: $files files ($ktFiles kt, $javaFiles java, $generatedFiles generated), $avgMillisPerFile ms/file")
}

fun reportRagToolError(message: String, e: Throwable? = null) {
  LOG.warn("RAG tool error: $message", e)
}

fun reportRagToolMetrics(results: Int, resources: Int, generated: Int, millis: Long, indexedDocs: Int) {
  // The resource and generated counts are logged next to the result total, with the elapsed time
  // and the number of indexed documents.
  LOG.info("code_search: $results results ($resources resources, $generated generated) in $millis ms over $indexedDocs docs")
}

fun reportBm25FindFilesToolMetrics(resultCount: Int, bm25Count: Int, findFilesCount: Int, totalIndexedDocs: Int) {
  LOG.info("find_files: $resultCount results (bm25 $bm25Count, names $findFilesCount) over $totalIndexedDocs docs")
}

fun reportBm25GrepToolMetrics(resultCount: Int, fallback: Boolean, bm25Count: Int, grepCount: Int, totalIndexedDocs: Int) {
  // fallback is logged as true or false next to the BM25 and grep counts.
  LOG.info("grep: $resultCount results (bm25 $bm25Count, grep $grepCount, fallback $fallback) over $totalIndexedDocs docs")
}
