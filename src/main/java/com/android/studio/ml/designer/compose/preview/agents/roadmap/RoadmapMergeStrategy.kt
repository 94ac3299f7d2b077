package com.android.studio.ml.designer.compose.preview.agents.roadmap

import kotlinx.serialization.Serializable

/** How a roadmap update's phases and steps combine with the roadmap's. */
@Serializable
enum class RoadmapMergeStrategy {
  /** Steps of the same id are updated, phases of the same name get the new steps, the rest is added. */
  MERGE,

  /** New phases and steps are added after the existing ones; existing ones stay as they are. */
  APPEND,

  /** The update's phases and steps replace the roadmap's. */
  REPLACE,
}
