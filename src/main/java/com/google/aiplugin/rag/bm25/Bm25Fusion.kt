package com.google.aiplugin.rag.bm25

import com.google.aiplugin.lucene.queryparser.classic.QueryParser
import com.google.aiplugin.lucene.search.Query
import com.google.aiplugin.rag.bm25.Bm25SearchTool.Companion.bm25Search
import com.google.aiplugin.rag.processing.Bm25SearchResult
import com.google.aiplugin.rag.processing.RagReranker
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private val WORD = Regex("[\\p{L}\\p{N}_]+")

/** The words of a file-name query (`src/**/Main.kt` gives `src Main kt`), or null if it has none. */
internal fun buildQueryTerms(query: String): String? =
  WORD.findAll(query).map { it.value }.toList().takeIf { it.isNotEmpty() }?.joinToString(" ")

/**
 * A query for the words of [terms] (any of them). With [includeContainingTerms] it searches file
 * paths only, also matching path words that contain a term; otherwise paths and contents.
 */
internal fun buildSearchQuery(indexer: Bm25Indexer, terms: String, includeContainingTerms: Boolean): Query {
  val words = WORD.findAll(terms).map { it.value }.toList().ifEmpty { listOf(terms) }
  val text = words.joinToString(" OR ", transform = QueryParser::escape)
  val builder = org.apache.lucene.search.BooleanQuery.Builder()
  builder.add(QueryParser("vfile.path", indexer.analyzer).parse(text), org.apache.lucene.search.BooleanClause.Occur.SHOULD)
  if (includeContainingTerms) {
    val parser = QueryParser("vfile.path", indexer.analyzer).apply { allowLeadingWildcard = true }
    val wildcards = words.map { it.lowercase() }.filter { it.length > 2 }.joinToString(" OR ") { "*${QueryParser.escape(it)}*" }
    if (wildcards.isNotEmpty()) builder.add(parser.parse(wildcards), org.apache.lucene.search.BooleanClause.Occur.SHOULD)
  } else {
    builder.add(QueryParser("vfile.contents", indexer.analyzer).parse(text), org.apache.lucene.search.BooleanClause.Occur.SHOULD)
  }
  return builder.build()
}

/** BM25 hits for [query], reranked. */
internal suspend fun searchByBm25(project: Project, indexer: Bm25Indexer, logger: Logger?, query: Query): List<Bm25SearchResult> =
  RagReranker.rerank(project, indexer.bm25Search(query, logger))

/**
 * Keeps the BM25 files whose path holds at least half of the query's words, so approximate
 * matches stay close to the query.
 */
internal fun filterFilesByScoreThreshold(terms: String, bm25Files: List<VirtualFile>, foundFiles: List<VirtualFile>): List<VirtualFile> {
  val words = WORD.findAll(terms).map { it.value.lowercase() }.toList()
  val needed = (words.size + 1) / 2
  return bm25Files.filter { file -> words.count { file.path.lowercase().contains(it) } >= needed }
}

/** Reciprocal rank fusion: each item scores the sum of 1 / (k + rank) over the lists holding it. */
internal fun <T> reciprocalRankFusion(rankings: List<Collection<T>>, k: Int = 60): List<T> {
  val scores = LinkedHashMap<T, Double>()
  for (ranking in rankings) {
    ranking.forEachIndexed { rank, item -> scores[item] = (scores[item] ?: 0.0) + 1.0 / (k + rank + 1) }
  }
  return scores.entries.sortedByDescending { it.value }.map { it.key }
}
