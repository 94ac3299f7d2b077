package com.google.aiplugin.rag.internal

import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Application service giving the one live indexer, made by its factory on first use. The indexer
 * allows one instance per process (it holds the index folder's write lock), so it lives as long as
 * the process.
 */
@Service(Service.Level.APP)
class RagIndexerService {
  val indexer: RagIndexer?
    get() = shared

  companion object {
    private val factory: RagIndexerFactory = CrawlerBm25Indexer

    private val shared: RagIndexer? by lazy { factory.createIndexer(CoroutineScope(SupervisorJob())) }
  }
}
