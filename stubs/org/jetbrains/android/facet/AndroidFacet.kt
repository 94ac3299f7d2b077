// Stands in for the Android plug-in's org.jetbrains.android.facet.AndroidFacet: marks a module as
// an Android module. Here a module is one when its folder (the project folder, or the folder named
// like the module inside it) holds src/main/AndroidManifest.xml or AndroidManifest.xml.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module
import java.io.File

class AndroidFacet private constructor(val module: Module, val moduleDir: File, val manifestFile: File) {

  companion object {
    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? {
      val base = module.project.basePath?.let(::File) ?: return null
      for (dir in listOf(File(base, module.name), base)) {
        val manifest = listOf(File(dir, "src/main/AndroidManifest.xml"), File(dir, "AndroidManifest.xml")).firstOrNull { it.isFile }
        if (manifest != null) return AndroidFacet(module, dir, manifest)
      }
      return null
    }
  }
}
