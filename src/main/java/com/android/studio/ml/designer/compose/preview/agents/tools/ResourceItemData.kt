package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

/** A resource file found for a layout, and the library it comes from (null for the project's own). */
@Serializable
data class ResourceItemData(val path: String, val libraryName: String? = null)
