/*
 * Hands each staged query request to the controller's onStageQueryRequest without changing or
 * filtering it.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.StageQueryRequest

internal class StageQueryRequestHandler(private val controller: ComposeTimelineControllerImpl) :
  suspend (StageQueryRequest) -> Unit {
  override suspend fun invoke(request: StageQueryRequest) {
    controller.onStageQueryRequest(request)
  }
}
