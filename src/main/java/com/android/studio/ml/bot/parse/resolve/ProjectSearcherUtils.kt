package com.android.studio.ml.bot.parse.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PlainPsiFile

/** Finds declarations of the project by name. */
object ProjectSearcherUtils {
  /**
   * The declaration named [name] (simple or qualified) in the project's source files; with
   * [preferProjectCode] these come before libraries, which the stand-in host does not index anyway.
   */
  fun findElement(project: Project, name: String, includeLibraries: Boolean, preferProjectCode: Boolean): PsiElement? {
    val root = project.guessProjectDir() ?: return null
    var found: PsiElement? = null
    VfsUtilCore.iterateChildrenRecursively(root, null) { file ->
      if (found == null && !file.isDirectory && file.extension in setOf("kt", "java")) {
        val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile
        found = psi?.declarations?.firstOrNull { it.qualifiedName == name || it.name == name }
      }
      found == null
    }
    return found
  }
}
