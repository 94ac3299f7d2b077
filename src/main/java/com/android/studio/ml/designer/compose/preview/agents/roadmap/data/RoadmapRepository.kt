package com.android.studio.ml.designer.compose.preview.agents.roadmap.data

import com.android.studio.ml.designer.compose.preview.agents.roadmap.domain.Roadmap
import kotlinx.coroutines.flow.Flow

/** The roadmaps of agent sessions, by session id. */
interface RoadmapRepository {
  /** The roadmap of session [id], or null when it has none. */
  suspend fun getRoadmap(id: String): Roadmap?

  /** Keeps [roadmap]; true when it was saved. */
  suspend fun updateRoadmap(roadmap: Roadmap): Boolean

  /** The roadmap of session [id] as it changes. */
  fun observeRoadmap(id: String): Flow<Roadmap>

  /** Forgets the roadmap of session [id] (in memory and on disk). */
  suspend fun clearSessionCache(id: String)
}
