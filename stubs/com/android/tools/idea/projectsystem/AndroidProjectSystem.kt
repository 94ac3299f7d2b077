// Stands in for the Android plug-in's AndroidProjectSystem and AndroidModuleSystem: the build
// system of a project and what it knows of each module. The stand-in reads the module's files:
// the package from the manifest's `package` or the build file's `namespace`, AndroidX from
// gradle.properties, Compose from the build file.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import java.io.File
import org.jetbrains.android.facet.AndroidFacet

interface AndroidProjectSystem {
  val project: Project

  fun getModuleSystem(module: Module): AndroidModuleSystem

  fun getSyncManager(): ProjectSystemSyncManager
}

open class AndroidModuleSystem(val module: Module) {
  protected val moduleDir: File?
    get() = AndroidFacet.getInstance(module)?.moduleDir ?: module.project.basePath?.let(::File)

  protected val buildFile: File?
    get() = moduleDir?.let { dir -> listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull { it.isFile } }

  val packageName: String?
    get() {
      val manifest = AndroidFacet.getInstance(module)?.manifestFile?.takeIf { it.isFile }?.readText()
      manifest?.let { Regex("""package\s*=\s*"([^"]+)"""").find(it)?.groupValues?.get(1) }?.let { return it }
      return buildFile?.readText()?.let { Regex("""namespace\s*=?\s*["']([^"']+)["']""").find(it)?.groupValues?.get(1) }
    }

  val useAndroidX: Boolean
    get() {
      val base = module.project.basePath ?: return false
      val properties = File(base, "gradle.properties").takeIf { it.isFile }?.readText() ?: return false
      return Regex("""android\.useAndroidX\s*=\s*true""").containsMatchIn(properties)
    }

  val usesCompose: Boolean
    get() = buildFile?.readText()?.let { it.contains(Regex("""compose\s*=?\s*true""")) || it.contains("androidx.compose") } ?: false
}
