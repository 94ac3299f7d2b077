/*
 * Maps integer file IDs to virtual files, treating any lookup that returns null or fails as a
 * missing file. The bulk version gathers the missing IDs. If the active RagIndexer is a
 * CrawlerBasedRagIndexer, each missing ID is passed to its unindex; otherwise only their count is
 * logged.
 */
package com.google.aiplugin.rag.processing

import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

fun Int.findVirtualFileById(logger: Logger? = null): VirtualFile? {
  try {
    return VirtualFileManager.getInstance().findFileById(this)
  } catch (e: Exception) {
    // Preserve control-flow exceptions
    if (e is ControlFlowException) throw e

    // Any other failure is logged with the ID and reported to the caller as null.
    logger?.warn("Could not resolve virtual file with ID $this", e)
    return null
  }
}

fun Collection<Int>.findOrUnindexVirtualFilesById(logger: Logger? = null): List<VirtualFile> {
  val foundFiles = mutableListOf<VirtualFile>()
  val notFoundIds = mutableListOf<Int>()

  for (id in this) {
    val maybeFile = id.findVirtualFileById(logger)
    if (maybeFile != null) {
      foundFiles.add(maybeFile)
    } else {
      notFoundIds.add(id)
    }
  }

  if (notFoundIds.isNotEmpty()) {
    // The `as?` cast gives null for any other indexer, so missing IDs stay indexed and are only
    // logged.
    val crawlerService = RagIndexer.getInstance() as? CrawlerBasedRagIndexer
    if (crawlerService != null) {
      logger?.warn("Could not find ${notFoundIds.size} files, unindexing...")
      notFoundIds.forEach(crawlerService::unindex)
    } else {
      logger?.warn("Could not find ${notFoundIds.size} files")
    }
  }

  // Found files keep the input's iteration order, and missing IDs are dropped from the result.
  return foundFiles
}
