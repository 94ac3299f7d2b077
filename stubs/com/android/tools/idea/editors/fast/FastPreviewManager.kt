// Stands in for the Android plug-in's FastPreviewManager: compiles a changed file for the preview
// without a full build. The stand-in IDE has no Kotlin compiler for the preview: a file whose
// brackets balance "compiles" to an empty output folder (the stand-in renderer needs no classes);
// one whose brackets do not is a compilation error.
package com.android.tools.idea.editors.fast

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class FastPreviewManager private constructor(val project: Project) {
  suspend fun compileRequest(file: PsiFile, buildTargetReference: BuildTargetReference): Pair<CompilationResult, String> {
    val text = file.text
    val balanced = listOf('{' to '}', '(' to ')', '[' to ']').all { (open, close) -> text.count { it == open } == text.count { it == close } }
    if (!balanced) return CompilationResult.CompilationError(IllegalStateException("Unbalanced brackets in ${file.name}")) to ""
    return CompilationResult.Success to Files.createTempDirectory("fast-preview").toString()
  }

  companion object {
    private val managers = ConcurrentHashMap<Project, FastPreviewManager>()

    @JvmStatic fun getInstance(project: Project): FastPreviewManager = managers.computeIfAbsent(project) { FastPreviewManager(it) }
  }
}
