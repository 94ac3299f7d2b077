package com.android.studio.ml.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/** The project's scope for the assistant's work: cancelled when the project closes. */
fun getCoroutineScope(project: Project): CoroutineScope = project.getService(ProjectCoroutineScopes::class.java).scope

/** Like [getCoroutineScope], but a failing coroutine is logged and leaves its siblings running. */
fun getSafeCoroutineScope(project: Project): CoroutineScope = project.getService(ProjectCoroutineScopes::class.java).safeScope

@Service(Service.Level.PROJECT)
class ProjectCoroutineScopes(scope: CoroutineScope) {
  val scope: CoroutineScope = scope

  val safeScope: CoroutineScope =
    CoroutineScope(
      scope.coroutineContext + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job]) +
        CoroutineExceptionHandler { _, e -> Logger.getInstance(ProjectCoroutineScopes::class.java).warn("Assistant coroutine failed", e) }
    )
}
