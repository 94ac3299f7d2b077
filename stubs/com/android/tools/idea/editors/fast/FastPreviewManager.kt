// Stands in for the Android plug-in's FastPreviewManager: compiles a changed file for the preview
// without a full build. The stand-in IDE has no Android build toolchain, so a request ends in a
// RequestException saying so, and no output folder.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

class FastPreviewManager private constructor(val project: Project) {
  suspend fun compileRequest(file: PsiFile, buildTargetReference: BuildTargetReference): Pair<CompilationResult, String> =
    CompilationResult.RequestException(
      UnsupportedOperationException("No Android build toolchain to compile ${file.name} for the preview")
    ) to ""

  companion object {
    private val managers = ConcurrentHashMap<Project, FastPreviewManager>()

    @JvmStatic fun getInstance(project: Project): FastPreviewManager = managers.computeIfAbsent(project) { FastPreviewManager(it) }
  }
}
