/*
 * Stores each incoming model issue as the controller's current issue state, replacing the previous
 * one.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelIssue

internal class ModelIssueHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (ModelIssue) -> Unit {
  override suspend fun invoke(issue: ModelIssue) {
    controller._modelIssueState.value = issue
  }
}
