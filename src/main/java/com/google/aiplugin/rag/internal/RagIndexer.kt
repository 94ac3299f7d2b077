package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

/** The project-code index that the search tools read; one live instance per application. */
interface RagIndexer {
  /** The search tool class this indexer serves. */
  val toolClass: KClass<*>

  val version: String
    get() = "1"

  fun getStatus(project: Project): String

  companion object {
    /** The active indexer, or null while none has been created. */
    fun getInstance(): RagIndexer? =
      ApplicationManager.getApplication().getService(RagIndexerService::class.java).indexer
  }
}

/** Makes the indexer; implemented by the indexer's companion object. */
interface RagIndexerFactory {
  fun createIndexer(scope: kotlinx.coroutines.CoroutineScope): RagIndexer
}

/** An indexer fed file by file by the files crawler ([IndexRebuilder]). */
interface CrawlerBasedRagIndexer : RagIndexer {
  fun index(fileContent: com.intellij.util.indexing.FileContent)

  fun unindex(fileId: Int)

  fun isIndexed(file: com.intellij.openapi.vfs.VirtualFile): Boolean

  fun requestIndexRebuild()
}
