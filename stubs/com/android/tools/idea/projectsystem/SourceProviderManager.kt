// Stands in for the Android plug-in's SourceProviderManager: the source sets of an Android module.
// Here the main source set of the conventional layout: src/main/AndroidManifest.xml (or the
// module folder's AndroidManifest.xml) and src/main/res (or res).
package com.android.tools.idea.projectsystem

import com.android.tools.idea.util.toVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import org.jetbrains.android.facet.AndroidFacet

class SourceProviders(val manifestFiles: List<VirtualFile>, val resDirectories: List<VirtualFile>)

class SourceProviderManager private constructor(private val facet: AndroidFacet) {
  val sources: SourceProviders
    get() {
      val res = listOf(File(facet.moduleDir, "src/main/res"), File(facet.moduleDir, "res")).filter { it.isDirectory }
      return SourceProviders(listOfNotNull(facet.manifestFile.toVirtualFile()), res.mapNotNull { it.toVirtualFile() })
    }

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): SourceProviderManager = SourceProviderManager(facet)
  }
}
