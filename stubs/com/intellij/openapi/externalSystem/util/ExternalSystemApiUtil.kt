// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil:
// the build-system paths of modules. Modules here are not linked to an external build system, so
// they have none.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.module.Module

object ExternalSystemApiUtil {
  @JvmStatic fun getExternalProjectPath(module: Module): String? = null

  @JvmStatic fun getExternalRootProjectPath(module: Module): String? = null
}
