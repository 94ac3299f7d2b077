// Stand-in for the IntelliJ Platform's com.intellij.psi.PsiFileFactory: plain PSI over text that is in no file.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.PlainPsiFile
import com.intellij.testFramework.LightVirtualFile

class PsiFileFactory private constructor(private val project: Project) {
  fun createFileFromText(language: Language, text: CharSequence): PsiFile =
    createFileFromText("dummy.${language.defaultExtension}", language, text)

  /**
   * The language is ignored here: the kind of PSI follows the name's extension, while the platform
   * parses with the given language.
   */
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
    PlainPsiFile.create(project, LightVirtualFile(name, text), text.toString())

  fun createFileFromText(name: String, fileType: com.intellij.openapi.fileTypes.FileType, text: CharSequence): PsiFile =
    PlainPsiFile.create(project, LightVirtualFile(name, text), text.toString())

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(project)
  }
}
