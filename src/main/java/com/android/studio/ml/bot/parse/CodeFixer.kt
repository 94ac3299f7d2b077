package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.base
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

/**
 * Fixes code that was put into a file (imports, qualifications); language-specific fixers are registered at
 * the extension point `com.android.studio.ml.codeFixer`.
 */
interface CodeFixer {
  val language: MimeType

  suspend fun fixUp(
    project: Project,
    file: SmartPsiElementPointer<out PsiElement>,
    elements: List<SmartPsiElementPointer<out PsiElement>>,
  ): FixResult?

  /** What the fix needs in the build besides the file: libraries to add. */
  data class FixResult(val dependencies: List<DependencyInfo> = emptyList())

  companion object {
    private val EP_NAME = ExtensionPointName.create<CodeFixer>("com.android.studio.ml.codeFixer")

    @JvmStatic
    fun getInstance(language: MimeType): CodeFixer? =
      EP_NAME.extensionList.firstOrNull { it.language == language || it.language == language.base() }
  }
}
