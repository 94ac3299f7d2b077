// Stands in for the Android plug-in's MaterialIconsMetadata: the Material icons metadata file
// (JSON, possibly prefixed by the ")]}'" guard line), parsed with kotlinx serialization.
package com.android.tools.idea.material.icons.metadata

import java.io.Reader
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class MaterialIconsMetadata(
  val host: String = "",
  val asset_url_pattern: String = "",
  val families: List<String> = emptyList(),
  val icons: List<MaterialMetadataIcon> = emptyList(),
) {
  companion object {
    private val json = Json { ignoreUnknownKeys = true }

    @JvmStatic
    fun parse(reader: Reader): MaterialIconsMetadata {
      val text = reader.readText()
      return json.decodeFromString(serializer(), text.substring(text.indexOf('{').coerceAtLeast(0)))
    }
  }
}
