// Stand-in for the IntelliJ Platform's com.intellij.platform.ide.progress.withBackgroundProgress: runs the work,
// showing its title in the status bar meanwhile.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  standin.ide.StatusInfo.set(project, title)
  try {
    return coroutineScope(action)
  } finally {
    standin.ide.StatusInfo.set(project, null)
  }
}
