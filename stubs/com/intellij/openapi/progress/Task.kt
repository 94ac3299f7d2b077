// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.Task: work run with a progress indicator.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project

abstract class Task(val project: Project?, val title: String, val isCancellable: Boolean) {
  abstract fun run(indicator: ProgressIndicator)

  open fun onSuccess() {}

  open fun onCancel() {}

  open fun onThrowable(error: Throwable) {
    com.intellij.openapi.diagnostic.Logger.getInstance(Task::class.java).error(error)
  }

  open fun onFinished() {}

  abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
    Task(project, title, canBeCancelled) {
    /**
     * The background option is ignored here; the platform keeps it to decide whether the task
     * starts in the background.
     */
    constructor(project: Project?, title: String, canBeCancelled: Boolean, backgroundOption: PerformInBackgroundOption?) :
      this(project, title, canBeCancelled)
  }

  abstract class Modal @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
    Task(project, title, canBeCancelled)
}
