package com.android.studio.ml.designer.compose.preview.agents.tools.material

import kotlinx.serialization.Serializable

/** A symbol the user may pick: its name and tags. */
@Serializable
data class ChoiceOption(val name: String, val tags: List<String>)
