package com.android.studio.ml.npa.import_.tools

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The mappings from source-project assets to the Android resources they became, kept in
 * `.migration/import/asset_mappings.json` under the Android project's root.
 */
class MigrationAssetRepository(projectRoot: File) {
  private val file = File(projectRoot, ".migration/import/asset_mappings.json")

  @Serializable
  data class Mapping(val sourceKey: String, val type: AssetType, val androidKey: String, val source: String)

  fun mappings(): List<Mapping> =
    if (file.isFile) json.decodeFromString(serializer, file.readText()) else emptyList()

  /** Records (or replaces) the mapping of [sourceKey] of [type] from [source]. */
  @Synchronized
  fun addMapping(sourceKey: String, type: AssetType, androidKey: String, source: String) {
    val kept = mappings().filterNot { it.sourceKey == sourceKey && it.type == type && it.source == source }
    file.parentFile.mkdirs()
    file.writeText(json.encodeToString(serializer, kept + Mapping(sourceKey, type, androidKey, source)))
  }

  private companion object {
    val json = Json { prettyPrint = true }
    val serializer = ListSerializer(Mapping.serializer())
  }
}
