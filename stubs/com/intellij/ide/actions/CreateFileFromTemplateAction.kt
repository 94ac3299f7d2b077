// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.CreateFileFromTemplateAction: makes a file
// from a file template in a folder (its package from the folder under a java/kotlin source folder).
package com.intellij.ide.actions

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object CreateFileFromTemplateAction {
  /** The new file `name.extension` in [dir], or null when [name] is missing or the file exists. */
  @JvmStatic
  fun createFileFromTemplate(name: String?, template: FileTemplate, dir: PsiDirectory, defaultTemplateProperty: String?, openFile: Boolean): PsiFile? {
    if (name.isNullOrBlank()) return null
    val fileName = "$name.${template.extension}"
    if (dir.virtualFile.findChild(fileName) != null) return null
    val path = dir.virtualFile.path.replace('\\', '/')
    val packageName = Regex("/src/[^/]+/(?:java|kotlin)/(.+)$").find(path)?.groupValues?.get(1)?.replace('/', '.') ?: ""
    val conditional = Regex("#if \\(\\$\\{PACKAGE_NAME}\\)(.*?)#end", RegexOption.DOT_MATCHES_ALL)
    val text =
      template.text
        .replace(conditional) { if (packageName.isEmpty()) "" else it.groupValues[1] }
        .replace("\${PACKAGE_NAME}", packageName)
        .replace("\${NAME}", name)
    val file = dir.virtualFile.createChildData(CreateFileFromTemplateAction, fileName)
    file.setBinaryContent(text.toByteArray())
    if (openFile) FileEditorManager.getInstance(dir.project).openFile(file, true)
    return PsiManager.getInstance(dir.project).findFile(file)
  }
}
