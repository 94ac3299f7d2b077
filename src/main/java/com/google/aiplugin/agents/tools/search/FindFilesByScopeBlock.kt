/*
 * Gathers every file name in the scope, streams the names through a channel to sixteen concurrent
 * search workers, and adds their results to the shared set until it reaches maxResults. The
 * finally block then cancels the sender, the workers and the monitor job, if there is one.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

suspend fun CoroutineScope.findFilesByScopeBlock(
  files: ConcurrentHashMap.KeySetView<VirtualFile, Boolean>,
  maxResults: Int,
  fileNameCollector: FindFilesTool.Companion.FileNameCollector,
  searchScope: GlobalSearchScope,
  fileMatches: (VirtualFile) -> Boolean,
  permissionCheck: (VirtualFile) -> Boolean,
  monitorAction: (List<VirtualFile>) -> Unit
) {
  // Collect all file names in the scope
  readAction {
    // readAction finishes before the sender launches, so the collector is fully filled before
    // names are streamed.
    FilenameIndex.processAllFileNames(fileNameCollector, searchScope, null)
  }

  val fileNameChannel = Channel<String>(Channel.UNLIMITED)
  val sendJob = launch { sendFileNames(fileNameCollector, fileNameChannel) }
  // Closing on any completion, including cancellation, lets receivers see the channel end instead
  // of suspending.
  sendJob.invokeOnCompletion { fileNameChannel.close() }

  val resultChannel = Channel<VirtualFile>(Channel.UNLIMITED)
  // Must equal workerCount below.
  val activeWorkers = AtomicInteger(16)
  val workerCount = 16 // Number of concurrent search workers
  val workerJobs = List(workerCount) {
    launch {
      searchWorker(
        fileNameChannel,
        searchScope,
        fileMatches,
        permissionCheck,
        resultChannel,
        files,
        maxResults,
        activeWorkers
      )
    }
  }

  val monitorJob = createMonitorJob {
    monitorFiles(files, monitorAction)
  }

  try {
    for (file in resultChannel) {
      files.add(file)
      // For example, with maxResults 50 the 50th distinct file stops the loop, because duplicates
      // do not grow the set.
      if (files.size >= maxResults) {
        break
      }
    }
  } finally {
    sendJob.cancel()
    workerJobs.forEach { it.cancel() }
    monitorJob?.cancel()
  }
}
