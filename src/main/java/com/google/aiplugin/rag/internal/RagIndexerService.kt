package com.google.aiplugin.rag.internal

import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Application service holding the one live indexer, made by its factory on first use. */
@Service(Service.Level.APP)
class RagIndexerService : Disposable {
  private val scope = CoroutineScope(SupervisorJob())
  private val factory: RagIndexerFactory = CrawlerBm25Indexer

  val indexer: RagIndexer? by lazy {
    factory.createIndexer(scope).also { if (it is Disposable) Disposer.register(this, it) }
  }

  override fun dispose() {
    scope.cancel()
  }
}
