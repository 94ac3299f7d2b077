// Stands in for the Android plug-in's MavenClassRegistryManager and MavenClassRegistry: the index
// of which Maven artifact holds which class, used for auto-imports. The index is read from the
// JSON file named by the system property `standin.maven.class.registry` (the index format:
// {"Index":[{"groupId","artifactId","version","fqcns":[...]}]}); without it the index is empty.
package com.android.tools.idea.imports

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

data class LibraryImportData(
  val artifact: String,
  val importedItemFqName: String,
  val importedItemPackageName: String,
  val version: String?,
)

class MavenClassRegistry(private val entries: List<LibraryImportData>) {
  fun isPackageIndexed(packageName: String): Boolean = entries.any { it.importedItemPackageName == packageName }

  fun findImportDataByClassName(className: String): List<LibraryImportData>? =
    entries.filter { it.importedItemFqName.substringAfterLast('.') == className }.ifEmpty { null }

  fun findImportDataByFunctionSpecifier(specifier: FunctionSpecifier): List<LibraryImportData>? =
    entries.filter { it.importedItemFqName.substringAfterLast('.') == specifier.simpleName }.ifEmpty { null }
}

class MavenClassRegistryManager {
  @Serializable private data class IndexEntry(val groupId: String, val artifactId: String, val version: String? = null, val fqcns: List<String> = emptyList())

  @Serializable private data class IndexFile(val Index: List<IndexEntry> = emptyList())

  @Volatile private var registry: MavenClassRegistry? = null

  /** The registry if it is loaded already; does not load it. */
  fun tryGetMavenClassRegistry(): MavenClassRegistry? = registry

  suspend fun getMavenClassRegistry(): MavenClassRegistry = registry ?: load().also { registry = it }

  private fun load(): MavenClassRegistry {
    val file = System.getProperty("standin.maven.class.registry")?.let(::File)?.takeIf { it.isFile }
      ?: return MavenClassRegistry(emptyList())
    val index = Json { ignoreUnknownKeys = true }.decodeFromString(IndexFile.serializer(), file.readText())
    return MavenClassRegistry(
      index.Index.flatMap { entry ->
        entry.fqcns.map { fq -> LibraryImportData("${entry.groupId}:${entry.artifactId}", fq, fq.substringBeforeLast('.', ""), entry.version) }
      }
    )
  }

  companion object {
    private val shared by lazy { MavenClassRegistryManager() }

    @JvmStatic fun getInstance(): MavenClassRegistryManager = shared
  }
}
