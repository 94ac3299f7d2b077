/*
 * Atomic and volatile counters for index updates and flushes, which the indexer bumps and its
 * status page reads.
 */
package com.google.aiplugin.rag.bm25

import com.intellij.openapi.fileTypes.FileType
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KClass
import kotlin.time.Duration

/** Sums up the index updates and flushes of one indexer, for its status page. */
class LuceneMetricsAccumulator(val owner: KClass<*>) {
  val updates = AtomicLong()
  val updateMillis = AtomicLong()
  val flushes = AtomicLong()
  /**
   * Holds only the latest flush; each reportFlush overwrites these values.
   */
  @Volatile var lastFlushDocs = 0
  @Volatile var lastIndexSizeBytes = 0L

  fun reportIndexUpdate(fileType: FileType?, queueDuration: Duration, updateDuration: Duration) {
    updates.incrementAndGet()
    // The file type is not used; queue wait and update time are added into one total.
    updateMillis.addAndGet((queueDuration + updateDuration).inWholeMilliseconds)
  }

  fun reportFlush(queueDuration: Duration, flushDuration: Duration, numDocs: Int, indexSizeBytes: Long) {
    // The queue and flush durations are not recorded; only the count and the last sizes are.
    flushes.incrementAndGet()
    lastFlushDocs = numDocs
    lastIndexSizeBytes = indexSizeBytes
  }
}
