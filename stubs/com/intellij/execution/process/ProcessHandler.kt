// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessHandler: runs a
// process, reads its output on threads of its own and tells its listeners of text and of its end.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

abstract class ProcessHandler {
  private val listeners = CopyOnWriteArrayList<ProcessListener>()
  @Volatile var isProcessTerminated: Boolean = false
    private set
  @Volatile var exitCode: Int? = null
    private set

  fun addProcessListener(listener: ProcessListener) {
    listeners += listener
  }

  fun removeProcessListener(listener: ProcessListener) {
    listeners -= listener
  }

  abstract fun startNotify()

  abstract fun destroyProcess()

  fun waitFor(millis: Long = Long.MAX_VALUE): Boolean {
    val end = System.currentTimeMillis() + millis
    while (!isProcessTerminated && System.currentTimeMillis() < end) Thread.sleep(10)
    return isProcessTerminated
  }

  protected fun notifyStarted() = listeners.forEach { it.startNotified(ProcessEvent(this)) }

  protected fun notifyText(text: String, type: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), type) }

  /**
   * Listeners get only processTerminated here, while the platform class sends processWillTerminate
   * first, as its destroyProcess also does.
   */
  protected fun notifyTerminated(code: Int) {
    exitCode = code
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, exitCode = code)) }
  }

  protected fun pump(stream: InputStream, type: Key<*>): Thread =
    thread(isDaemon = true, name = "process output") {
      stream.bufferedReader().use { reader ->
        val buffer = CharArray(4096)
        while (true) {
          val n = reader.read(buffer)
          if (n < 0) break
          notifyText(String(buffer, 0, n), type)
        }
      }
    }
}
