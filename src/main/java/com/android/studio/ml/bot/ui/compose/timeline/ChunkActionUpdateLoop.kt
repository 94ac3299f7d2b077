/*
 * Runs until the given scope is no longer active, updating every registered chunk action inside a
 * read action, then pausing half a second before the next pass.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.application.readAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ChunkActionUpdateLoop(private val controller: ComposeTimelineControllerImpl) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    while (true) {
      if (!scope.isActive) {
        break
      }
      for (action in controller.actionRegistry) {
        val updateRunnable = controller.getUpdateChunkActionRunnable(controller.project, action)
        readAction(updateRunnable)
      }
      // Because delay suspends cancellably, cancellation can also end the loop here, not only at
      // the isActive check.
      delay(500)
    }
  }
}
