package com.android.studio.ml.designer.compose.preview.agents.tools.material

import kotlinx.serialization.Serializable

/** Represents the possible states of the material icon search process. */
@Serializable
sealed class MaterialIconSearchStatus {
  /** Indicates the search is waiting for user input to resolve ambiguities. */
  @Serializable data class WaitingForChoice(val options: List<ChoiceOption>) : MaterialIconSearchStatus()

  /** Indicates the search is currently in progress. */
  @Serializable data object Searching : MaterialIconSearchStatus()

  /** Indicates a specific icon name has been found. */
  @Serializable data class Found(val iconName: String) : MaterialIconSearchStatus()

  /** Indicates the search completed but no results were found. */
  @Serializable data object NoResults : MaterialIconSearchStatus()

  /** Indicates an error occurred during the search. */
  @Serializable data class Error(val message: String) : MaterialIconSearchStatus()
}
