package com.google.aiplugin.rag.bm25

import com.google.aiplugin.lucene.index.DirectoryReader
import com.google.aiplugin.lucene.index.IndexReader
import com.google.aiplugin.lucene.index.IndexWriter
import com.google.aiplugin.lucene.index.IndexWriterConfig
import com.google.aiplugin.lucene.search.IndexSearcher
import com.google.aiplugin.lucene.search.similarities.BM25Similarity
import com.google.aiplugin.lucene.store.AlreadyClosedException
import com.google.aiplugin.lucene.store.FSDirectory
import com.google.aiplugin.lucene.store.LockObtainFailedException
import com.google.aiplugin.rag.internal.CrawlerBasedRagIndexer
import com.google.aiplugin.rag.internal.IndexRebuilder
import com.google.aiplugin.rag.internal.CRAWLER_NAME
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.reportRagIndexError
import com.google.aiplugin.rag.internal.reportRagIndexMetrics
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.lucene.getVirtualFileIdQuery
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.ThrottledLogger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

import org.HdrHistogram.Histogram
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

/**
 * BM25 indexer driven by the indexable files crawler.
 *
 * Uses a Lucene [IndexWriter] for direct indexing.
 * It handles index lifecycle, periodic commits, and thread-safe writing.
 */
class CrawlerBm25Indexer
  @VisibleForTesting
  internal constructor(
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val indexDirectory: Path,
    private val indexCommitInterval: Duration,
    override val toolClass: KClass<*> = Bm25SearchTool::class,
    private val timeSource: TimeSource,
  ) : Bm25Indexer, CrawlerBasedRagIndexer, Disposable {

  private constructor(
    scope: CoroutineScope
  ) : this(
    scope = scope,
    ioDispatcher = Dispatchers.IO,
    indexDirectory = PathManager.getSystemDir().resolve("caches").resolve("gemini").resolve("bm25"),
    indexCommitInterval = INDEX_COMMIT_INTERVAL,
    timeSource = TimeSource.Monotonic,
  )

  companion object : RagIndexerFactory {
    private const val MAX_MEASURED_LATENCY_MS: Long = 10_000
    // Number of lock stripes shared by all file ids.
    private const val NUMBER_OF_LUCENE_LOCK = 256

    private val INDEX_COMMIT_INTERVAL = 30.seconds

    private var creationTrace: Throwable? = null
    private val creationTraceLock = Any()

    override fun createIndexer(scope: CoroutineScope): CrawlerBm25Indexer =
      synchronized(creationTraceLock) {
        // Only one live indexer is allowed. The stored trace becomes the cause, pointing at where
        // the existing one was created.
        creationTrace?.let {
          val e =
            AssertionError("Bm25Indexer already created - cannot recreate", it)
          throw e
        }
        val indexer = CrawlerBm25Indexer(scope)

        // Installs a trace and resets when the indexer is disposed.
        creationTrace =
          Throwable(
            "Previous Bm25Indexer created here"
          )
        // Clearing the trace on dispose allows a new indexer to be created afterwards.
        Disposer.register(indexer) { synchronized(creationTraceLock) { creationTrace = null } }

        indexer
      }
  }

  // Repeated messages are throttled within a 10 000 ms window.
  private val logger = ThrottledLogger(Logger.getInstance(CrawlerBm25Indexer::class.java), 10_000)

  /** Guards [metrics] and [metricsQueue]. */
  private val metricsLock = Any()

  /** Metrics since the last report */
  private var metrics = Metrics()

  /** Queued metrics to be reported */
  private val metricsQueue = mutableListOf<Metrics>()

  /** Records metrics about indexing activity and performance. */
  private val metricsAccumulator = LuceneMetricsAccumulator(CrawlerBm25Indexer::class)

  override val analyzer = CodeAnalyzer()
  override val similarity = BM25Similarity()

  // Initialization order matters: fsDir, then the writer, then the committer jobs that use both.
  // analyzer and similarity must already be set when the writer config is built.
  private val fsDir = FSDirectory.open(indexDirectory)

  /** The [IndexWriter] instance used for all write operations. */
  private val indexWriter: IndexWriter = createIndexWriter(fsDir)

  /** Creates the configuration used for each new [IndexWriter]. */
  private fun createIndexWriterConfig(): IndexWriterConfig =
    IndexWriterConfig(analyzer).apply {
      // Reuses an existing on-disk index across restarts and creates one when the directory is
      // empty.
      setOpenMode(org.apache.lucene.index.IndexWriterConfig.OpenMode.CREATE_OR_APPEND)
      setSimilarity(this@CrawlerBm25Indexer.similarity)
      setParentField("@internal:parent")
    }

  private val indexingDurationInMillisHistogram =
    Histogram(MAX_MEASURED_LATENCY_MS, 1)
  private val histogramLock = Any()

  /** Synchronization locks to ensure thread safety across fileIds during indexing. */
  private val fileIdLocks = Array(NUMBER_OF_LUCENE_LOCK) { Any() }

  override val numberOfIndexedDocs: Int
    get() = indexWriter.docStats.numDocs

  @get:VisibleForTesting val hasUncommittedChanges: Boolean
    get() = indexWriter.hasUncommittedChanges()

  // Lock striping: ids sharing a stripe are also serialized, never fewer. Example: fileId -300
  // gives abs 300 % 256 = 44. Int.MIN_VALUE stays negative under abs, but its remainder by 256 is
  // 0, so the index is always in range.
  private fun getLockFor(fileId: Int): Any =
    fileIdLocks[abs(fileId) % NUMBER_OF_LUCENE_LOCK]

  /** Queue of files to remove from the index. */
  private val unindexChannel = Channel<Pair<Int, TimeMark>>(Channel.UNLIMITED)

  /** Tracks the job responsible for background index commit operations. */
  private val indexCommitter =
    scope.launch(ioDispatcher) { runIndexCommitter(this) }

  /** Single worker that performs the queued index removals. */
  private val unindexCommitter =
    scope.launch(ioDispatcher) { runUnindexCommitter(this) }

  /** Returns true if the background index committer job is active. */
  @get:TestOnly
  val indexCommitterActive: Boolean
    get() = indexCommitter.isActive

  /** Returns true if the background unindex committer job is active. */
  @get:TestOnly
  val unindexCommitterActive: Boolean
    get() = unindexCommitter.isActive

  private fun createIndexWriter(fsDir: FSDirectory): IndexWriter =
    try {
      IndexWriter(fsDir, createIndexWriterConfig())
    } catch (e: LockObtainFailedException) {
      // Remove a leftover write.lock and retry.
      logger.warn("Could not obtain lock on index directory: ${e.message}")

      // After a crash, Lucene's lock file can remain in the index directory. Only one retry is
      // made, and a second failure propagates out of construction.
      val writeLockFile = fsDir.directory.resolve("write.lock")
      val deleted = Files.deleteIfExists(writeLockFile)
      logger.info("Deleting write.lock, status: $deleted")

      IndexWriter(fsDir, createIndexWriterConfig())
    } catch (e: Exception) {
      // Cancellation and IDE control-flow exceptions must propagate, not trigger an index rebuild.
      if (e is CancellationException || e is ControlFlowException) {
        throw e
      }
      // If IndexWriter creation fails due to other reasons (maybe a broken index), rebuild
      reportRagIndexError(
        "Non-lock error creating IndexWriter - rebuilding index", e, this)

      // Discard the broken index directory.
      FileUtil.deleteWithRenamingIfExists(fsDir.directory)

      // Let Crawler handle the rebuild.
      rebuildCrawlerIndex()

      // If this third attempt fails, the exception propagates to the caller.
      IndexWriter(fsDir, createIndexWriterConfig())
    }

  /**
   * Runs a robust loop for a background job, handling retries and logging.
   */
  private inline fun runCommitterLoop(
    scope: CoroutineScope,
    committerName: String,
    maxConsecutiveFailures: Int = 3,
    block: CoroutineScope.() -> Unit,
  ) {
    // The retry counter resets on every outer pass, so only back-to-back failures count toward
    // maxConsecutiveFailures. After giving up, the job ends and index/unindex fall back to pooled
    // threads.
    while (scope.isActive) {
      var retryNo = 0
      var failedMax = false
      while (retryNo < maxConsecutiveFailures) {
        try {
          scope.block()
          break
        } catch (e: Exception) {
          if (e is CancellationException || e is ControlFlowException) {
            throw e
          }
          val retryWarning = if (retryNo == 0) "" else " (retry #$retryNo)"
          val msg = "Unhandled exception in $committerName$retryWarning, ignoring"
          logger.warn(msg, e)
          reportRagIndexError("In $committerName$retryWarning", e)
          retryNo++
        }
      }
      if (retryNo >= maxConsecutiveFailures) {
        failedMax = true
      }
      if (failedMax) {
        // The wrapped logger is used so the give-up message is not dropped by throttling.
        logger.wrappedLogger().warn(
          "Giving up on $committerName after " +
            "$maxConsecutiveFailures consecutive failures"
        )
        reportRagIndexError("Gave up on $committerName")
        return
      }
    }
  }

  private fun commitAndSendMetrics() {
    val commitTime = timeSource.markNow()
    indexWriter.commit()
    val commitDuration = commitTime.elapsedNow()

    metricsAccumulator.reportFlush(
      Duration.ZERO,
      commitDuration,
      indexWriter.docStats.numDocs,
      fsDir.listAll().fold(0L) { acc, it -> acc + fsDir.fileLength(it) },
    )
  }

  /**
   * Periodically checks for changes and commits the index to disk.
   */
  internal suspend fun runIndexCommitter(scope: CoroutineScope) {
    // runCommitterLoop is inline, so the `return` below exits runIndexCommitter itself and ends
    // the job rather than being retried.
    runCommitterLoop(scope, "indexCommitter") {
      if (hasUncommittedChanges) {
        try {
          commitAndSendMetrics()
        } catch (e: AlreadyClosedException) {
          logger.warn("Index writer closed due to tragic exception", e)
          return
        }
      }
      reportMetrics()
      // Cancellation surfaces here as CancellationException, which runCommitterLoop rethrows
      // instead of retrying.
      delay(indexCommitInterval) // Will end this job when canceled.
    }
  }

  /**
   * Removes the queued files from the index, one at a time.
   */
  internal suspend fun runUnindexCommitter(scope: CoroutineScope) {
    runCommitterLoop(scope, "unindexCommitter") {
      val (fileIdToUnindex, timeQueued) =
        try {
          unindexChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
          logger.warn("Unindex channel closed", e)
          return
        }
      // A failing removal is logged and swallowed here, so a single bad file id never counts
      // toward giving up the unindex loop.
      try {
        performSynchronizedUnindex(
          fileIdToUnindex, timeQueued.elapsedNow())
      } catch (e: Exception) {
        if (e is ControlFlowException) throw e
        val errorMsg =
          "indexWriter.deleteDocuments() had an exception for file ID $fileIdToUnindex"
        logger.warn(errorMsg, e)
        reportRagIndexError(errorMsg, e)
      }
    }
  }

  private fun reportMetrics() {
    // Report accumulated indexing metrics
    val metricsToSend =
      synchronized(metricsLock) {
        // Empty batches are skipped, which keeps the per-file average in the loop below defined.
        if (metrics.indexedFiles > 0) {
          metricsQueue.add(metrics)
          metrics = Metrics()
        }
        val toSend = metricsQueue.toList()
        metricsQueue.clear()
        toSend
      }
    for (m in metricsToSend) {
      reportRagIndexMetrics(
        m.indexedFiles,
        m.indexedKtFiles,
        m.indexedJavaFiles,
        m.indexedGeneratedFiles,
        m.indexingTimeMs / m.indexedFiles,
      )
    }
  }

  /**
   * Provides access to the current state of the index for searching.
   * Note: Lucene's DirectoryReader.open(IndexWriter) gives near-real-time
   * visibility of changes made through the writer, even before they are committed.
   */
  override fun openIndexReader(): IndexReader =
    DirectoryReader.open(indexWriter)

  private data class Metrics(
    var indexedKtFiles: Int = 0,
    var indexedJavaFiles: Int = 0,
    var indexedGeneratedFiles: Int = 0,
    var indexedFiles: Int = 0,
    var indexingTimeMs: Long = 0L,
  )

  private fun updateMetrics(fileType: FileType, millis: Long) {
    synchronized(metricsLock) {
      ++metrics.indexedFiles
      // Each file lands in at most one bucket, and binary file types count as generated.
      if (fileType.defaultExtension == "kt") {
        ++metrics.indexedKtFiles
      } else if (fileType.defaultExtension == "java") {
        ++metrics.indexedJavaFiles
      } else if (fileType.isBinary) {
        ++metrics.indexedGeneratedFiles
      }
      metrics.indexingTimeMs += millis
      // Caps a batch at 10 000 files so one commit interval under heavy crawling still reports in
      // bounded chunks.
      if (metrics.indexedFiles >= 10_000) {
        metricsQueue.add(metrics)
        metrics = Metrics()
      }
    }
  }

  /**
   * Indexes a file's content into the Lucene index.
   *
   * This method takes the lock for the target file ID so that concurrent updates to the same
   * file ID are serialized. It deletes any existing documents for the file ID and adds new
   * documents built from the provided [fileContent].
   */
  override fun index(fileContent: FileContent) {
    // Invalid files, directories and files without an id are skipped with no error.
    if (!fileContent.file.isValid || fileContent.file.isDirectory) {
      return
    }

    val file = fileContent.file
    val fileId = id(file) ?: return

    val updateTime = timeSource.markNow()
    try {
      // Delete and add run under the same stripe lock as unindex, so a concurrent unindex or
      // re-index of this id cannot interleave and leave duplicate or stale documents.
      synchronized(getLockFor(fileId)) {
        // Replace all existing documents of this file.
        indexWriter.deleteDocuments(getVirtualFileIdQuery(fileId))
        indexWriter.addDocuments(toBm25Documents(fileContent, true))
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) throw e
      logger.warn("Failed to index file ${fileContent.file.path} (ID: $fileId)", e)
      reportRagIndexError("In index", e)
      return
    }
    // Includes time spent waiting for the stripe lock, not only Lucene work.
    val oldMaxIndexingLatency = updateTime.elapsedNow()
    // With the committer gone, changes are committed on a pooled thread instead. This path returns
    // before metrics and the histogram are updated for this file.
    if (!indexCommitter.isActive) {
      logger.warn(
        "The thread handling indexing is not active. We use pooled thread instead."
      )
      reportRagIndexError("indexCommitter is not active in index")
      ApplicationManager.getApplication().executeOnPooledThread {
        commitAndSendMetrics()
      }
      return
    }

    val indexingDurationMs = oldMaxIndexingLatency.inWholeMilliseconds

    updateMetrics(fileContent.fileType, indexingDurationMs)
    synchronized(histogramLock) {
      // The histogram was built with a highest trackable value of MAX_MEASURED_LATENCY_MS, and
      // HdrHistogram rejects larger values, so slow files are clamped to 10 000 ms.
      indexingDurationInMillisHistogram.recordValue(
        minOf(indexingDurationMs, MAX_MEASURED_LATENCY_MS)
      )
    }
    metricsAccumulator.reportIndexUpdate(
      fileContent.fileType, Duration.ZERO, oldMaxIndexingLatency)
    if (indexingDurationMs > 2_000) {
      val msg = "Took $indexingDurationMs ms to index ${fileContent.file.path}"
      logger.info(msg)
      reportRagIndexError(msg)
    }
  }

  /**
   * Queues a file ID for removal from the index.
   * If the unindex committer is not active, it falls back to removing it on a pooled thread.
   */
  override fun unindex(fileId: Int) {
    if (!unindexCommitter.isActive) {
      logger.warn(
        "The thread handling unindexing is not active. " +
          "We use pooled thread instead."
      )
      reportRagIndexError("unindexCommitter is not active in unindex")
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          // Zero queue time because this path bypasses the channel.
          performSynchronizedUnindex(
            fileId, Duration.ZERO
          )
        } catch (e: Exception) {
          if (e is ControlFlowException) throw e
          logger.warn("Fallback unindex failed", e)
          reportRagIndexError("Fallback unindex failed", e)
        }
      }
      return
    }
    // The channel is unlimited, so trySend does not fail for capacity. The mark lets the worker
    // report how long the id waited in the queue.
    unindexChannel.trySend(fileId to timeSource.markNow())
  }

  private fun performSynchronizedUnindex(
    fileId: Int,
    queueDuration: Duration
  ) {
    val unindexStart = timeSource.markNow()
    synchronized(getLockFor(fileId)) {
      indexWriter.deleteDocuments(getVirtualFileIdQuery(fileId))
    }
    val unindexDuration = unindexStart.elapsedNow()
    metricsAccumulator.reportIndexUpdate(null, queueDuration, unindexDuration)
  }

  /**
   * Checks if a specific file has been indexed.
   */
  override fun isIndexed(file: VirtualFile): Boolean {
    val fileId = id(file) ?: return false
    val query = getVirtualFileIdQuery(fileId)

    return try {
      // The reader comes from the writer, so uncommitted adds and deletes are counted. `use`
      // closes it each call.
      openIndexReader().use { reader ->
        val searcher = IndexSearcher(reader)
        searcher.count(query) > 0
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      val msg = "BM25 index is not found in $indexDirectory"
      logger.warn(msg, e)
      reportRagIndexError(msg, e)
      false
    }
  }

  /**
   * Disposes of the indexer's resources.
   * Ensures all changes are committed and the IndexWriter is closed.
   * This makes sure the writer is closed properly, releasing its lock.
   */
  override fun dispose() {
    try {
      // Queued unindex requests still in the channel are not applied after the worker is
      // cancelled.
      indexCommitter.cancel()
      unindexCommitter.cancel()
      try {
        if (indexWriter.hasUncommittedChanges()) {
          commitAndSendMetrics()
        }
      } finally {
        // Closing the writer releases write.lock. The directory is closed only after the writer.
        try {
          indexWriter.close()
        } finally {
          fsDir.close()
        }
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
      logger.warn("Error closing index writer", e)
      reportRagIndexError("Error closing index writer", e)
    }
  }

  override fun requestIndexRebuild() {
    // Committing the empty index makes the wipe durable before the crawler repopulates it.
    indexWriter.deleteAll()
    indexWriter.commit()
    rebuildCrawlerIndex()
  }

  private fun rebuildCrawlerIndex() {
    IndexRebuilder.getInstance().startRebuild(CRAWLER_NAME, this)
  }

  override fun getStatus(project: Project): String {
    val htmlStatus = buildString {
      appendLine("<html><body>")
      appendBm25IndexStatus(this@CrawlerBm25Indexer, project)
      synchronized(histogramLock) {
        val byteArrayOutputStream = ByteArrayOutputStream()
        PrintStream(
          byteArrayOutputStream,
          true,
          StandardCharsets.UTF_8,
        )
          .use {
            // A scaling ratio of 1.0 prints values as recorded, in milliseconds.
            indexingDurationInMillisHistogram.outputPercentileDistribution(it, 1.0)
          }
        appendLine("<p>Indexing time histogram:</p>")
        appendLine("<pre>")
        appendLine(byteArrayOutputStream.toString(StandardCharsets.UTF_8))
        appendLine("</pre>")
      }

      appendLine("</body></html>")
    }
    return htmlStatus
  }
}
