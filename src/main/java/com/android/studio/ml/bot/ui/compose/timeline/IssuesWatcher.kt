/*
 * On each navigation, the controller's issue-watching job is replaced: the old job is cancelled,
 * and if an active model provider exposes an issue flow, a new job stores each issue through
 * ModelIssueHandler within the controller scope.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.NavDestination
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class IssuesWatcher(private val controller: ComposeTimelineControllerImpl) :
  suspend (NavDestination) -> Unit {
  override suspend fun invoke(destination: NavDestination) {
    controller.issuesJob?.cancel()
    val findActiveModelProvider = controller.findActiveModelProvider()
    val issueFlow = findActiveModelProvider?.modelIssueFlow
    controller.issuesJob =
      if (findActiveModelProvider != null && issueFlow != null) {
        issueFlow
          .onEach(ModelIssueHandler(controller))
          .flowOn(controller.edtDispatcher)
          .launchIn(controller.scope)
      } else {
        // With no provider or no flow, the job is cleared, so no issues are collected until the
        // next navigation.
        null
      }
  }
}
