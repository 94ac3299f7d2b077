/*
 * uiState follows the roadmap of whichever id roadmapId emitted last and maps each version to a
 * Summary. It is shared eagerly in the given scope and starts as Empty. currentTime is a cold
 * flow, so each collector runs its own one-second ticker.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel

import com.android.studio.ml.designer.compose.preview.agents.roadmap.data.RoadmapRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The roadmap of session [roadmapId] (as it changes) for the roadmap views, and a clock that ticks
 * each second so running times advance.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RoadmapViewModel(repository: RoadmapRepository, roadmapId: Flow<String?>, scope: CoroutineScope) {
  val uiState: StateFlow<RoadmapUiState> =
    roadmapId
      .flatMapLatest { id -> id?.let { repository.observeRoadmap(it).map { roadmap -> roadmap.toUiState() } } ?: emptyFlow() }
      .stateIn(scope, SharingStarted.Eagerly, RoadmapUiState.Empty)

  val currentTime: Flow<Long> = flow {
    while (true) {
      emit(System.currentTimeMillis())
      delay(1000)
    }
  }
}
