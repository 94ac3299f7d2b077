// Stands in for the Android plug-in's MaterialMetadataIcon: one icon of the Material icons
// metadata file (name, categories, tags).
package com.android.tools.idea.material.icons.metadata

import kotlinx.serialization.Serializable

@Serializable
data class MaterialMetadataIcon(
  val name: String,
  val version: Int = 0,
  val unsupportedFamilies: List<String> = emptyList(),
  val categories: List<String> = emptyList(),
  val tags: List<String> = emptyList(),
)
