package com.google.aiplugin.rag.bm25

import com.google.aiplugin.lucene.analysis.Analyzer
import com.google.aiplugin.lucene.index.IndexReader
import com.google.aiplugin.lucene.search.similarities.BM25Similarity
import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer

/** A Lucene index of the project files (path and contents), searched with BM25. */
interface Bm25Indexer : CrawlerBasedRagIndexer {
  val analyzer: Analyzer
  val similarity: BM25Similarity
  val numberOfIndexedDocs: Int

  /** A near-real-time reader; the caller closes it. */
  fun openIndexReader(): IndexReader
}
