// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.ModuleManager: the project's
// modules are the Gradle modules its folder holds, one for each folder right under the project
// folder that has a build script (build.gradle or build.gradle.kts), named like the folder.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File

class ModuleManager private constructor(val project: Project) {
  val modules: Array<Module>
    get() {
      val base = project.basePath?.let(::File) ?: return emptyArray()
      return (base.listFiles() ?: emptyArray())
        .filter { dir -> dir.isDirectory && listOf("build.gradle.kts", "build.gradle").any { File(dir, it).isFile } }
        .sortedBy { it.name }
        .map { FolderModule(it.name, project, it) }
        .toTypedArray()
    }

  fun findModuleByName(name: String): Module? = modules.firstOrNull { it.name == name }

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = ModuleManager(project)
  }
}

/** A module: a folder of the project; its services are the project's. */
internal class FolderModule(override val name: String, override val project: Project, val dir: File) :
  UserDataHolderBase(), Module, ComponentManager by project {
  override fun <T> getUserData(key: com.intellij.openapi.util.Key<T>): T? = super<UserDataHolderBase>.getUserData(key)

  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) = super<UserDataHolderBase>.putUserData(key, value)

  override fun dispose() {}

  override fun equals(other: Any?): Boolean = other is FolderModule && other.project == project && other.dir == dir

  override fun hashCode(): Int = dir.hashCode()

  override fun toString(): String = "Module $name"
}
