/*
 * Keeps one MutableStateFlow per roadmap id in a concurrent map. update and observe create the
 * flow on first use, while get and clear only touch flows that already exist. Because observe
 * filters out nulls, clear makes observers wait for the next roadmap rather than see an empty
 * value.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.data

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

/** The roadmaps held in memory, each observable. */
class RoadmapInMemoryDataSource {
  private val roadmaps = ConcurrentHashMap<String, MutableStateFlow<Roadmap?>>()

  /**
   * computeIfAbsent hands an early observer and a later update the same flow, so observing an id
   * before it has a roadmap still delivers the first one saved.
   */
  private fun flow(id: String) = roadmaps.computeIfAbsent(id) { MutableStateFlow(null) }

  fun get(id: String): Roadmap? = roadmaps[id]?.value

  fun update(roadmap: Roadmap) {
    flow(roadmap.id).value = roadmap
  }

  fun observe(id: String): Flow<Roadmap> = flow(id).filterNotNull()

  fun clear(id: String) {
    roadmaps[id]?.value = null
  }
}
