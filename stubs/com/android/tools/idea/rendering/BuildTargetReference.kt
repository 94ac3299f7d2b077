// Stands in for the Android plug-in's BuildTargetReference and AndroidBuildTargetReference: the
// build target (module) a file's code is built in.
package com.android.tools.idea.rendering

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

open class BuildTargetReference(val module: Module, val file: VirtualFile?) {
  override fun equals(other: Any?): Boolean = other is BuildTargetReference && other.module == module

  override fun hashCode(): Int = module.hashCode()

  companion object {
    @JvmStatic fun from(module: Module, file: VirtualFile?): BuildTargetReference = BuildTargetReference(module, file)
  }
}

class AndroidBuildTargetReference private constructor(val facet: AndroidFacet, file: VirtualFile) : BuildTargetReference(facet.module, file) {
  companion object {
    @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile): AndroidBuildTargetReference = AndroidBuildTargetReference(facet, file)
  }
}
