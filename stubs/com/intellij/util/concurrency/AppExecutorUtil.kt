// Stand-in for the IntelliJ Platform's com.intellij.util.concurrency.AppExecutorUtil: the
// application's shared executors.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
  private val scheduled: ScheduledExecutorService by lazy {
    // Scheduled tasks run on these two threads, while the platform's scheduler hands them to its
    // application pool.
    Executors.newScheduledThreadPool(2) { r -> Thread(r, "app scheduled").apply { isDaemon = true } }
  }
  private val pool: ExecutorService by lazy {
    Executors.newCachedThreadPool { r -> Thread(r, "app pool").apply { isDaemon = true } }
  }

  @JvmStatic fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduled

  @JvmStatic fun getAppExecutorService(): ExecutorService = pool
}
