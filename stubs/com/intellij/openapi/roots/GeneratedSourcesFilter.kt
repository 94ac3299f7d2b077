// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.GeneratedSourcesFilter: files
// under a build output folder count as generated.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object GeneratedSourcesFilter {
  @JvmStatic
  fun isGeneratedSourceByAnyFilter(file: VirtualFile, project: Project): Boolean =
    file.path.contains("/build/generated/")
}
