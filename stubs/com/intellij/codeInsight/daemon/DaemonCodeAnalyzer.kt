// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.DaemonCodeAnalyzer: the
// stand-in analyzes files when asked (impl/DaemonCodeAnalyzerImpl), so a restart has nothing to redo.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer private constructor(private val project: Project) {
  fun restart() {}

  @Suppress("UNUSED_PARAMETER") fun restart(file: PsiFile) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer = DaemonCodeAnalyzer(project)
  }
}
