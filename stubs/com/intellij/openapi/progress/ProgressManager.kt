// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.ProgressManager: tasks run on a pooled thread
// (synchronous ones on the caller's), their endings on the event thread.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import javax.swing.SwingUtilities

@Service(Service.Level.APP)
class ProgressManager {
  private val current = ThreadLocal<ProgressIndicator?>()

  val progressIndicator: ProgressIndicator? get() = current.get()

  fun run(task: Task) {
    val indicator = ProgressIndicatorBase()
    val body = Runnable {
      val outcome = runCatching { runWith(indicator) { task.run(indicator) } }
      SwingUtilities.invokeLater {
        outcome.fold(
          onSuccess = { if (indicator.isCanceled) task.onCancel() else task.onSuccess() },
          onFailure = { if (it is ProcessCanceledException) task.onCancel() else task.onThrowable(it) },
        )
        task.onFinished()
      }
    }
    if (task is Task.Modal) body.run() else ApplicationManager.getApplication().executeOnPooledThread(body)
  }

  fun <T> runProcessWithProgressSynchronously(process: ThrowableComputable<T, out Exception>, title: String, canBeCanceled: Boolean, project: Project?): T =
    runWith(ProgressIndicatorBase()) { process.compute() }


  private fun <T> runWith(indicator: ProgressIndicator, block: () -> T): T {
    val previous = current.get()
    current.set(indicator)
    indicator.start()
    try {
      return block()
    } finally {
      indicator.stop()
      current.set(previous)
    }
  }

  companion object {
    @JvmStatic fun getInstance(): ProgressManager = ApplicationManager.getApplication().getService(ProgressManager::class.java)

    /** Throws ProcessCanceledException when the running task's indicator is cancelled. */
    @JvmStatic fun checkCanceled() {
      getInstance().progressIndicator?.checkCanceled()
    }
  }
}

/**
 * The Runnable form; an extension so that a lambda giving a value takes the computable form, as
 * the platform's Java overloads resolve from Kotlin.
 */
fun ProgressManager.runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
  runProcessWithProgressSynchronously(ThrowableComputable<Unit, Exception> { process.run() }, title, canBeCanceled, project)
  return true
}
