// Stand-in for the IntelliJ Platform's com.intellij.ide.fileTemplates.FileTemplateManager: the IDE's
// internal file templates of Kotlin and Java files.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.project.Project

class FileTemplateManager private constructor() {
  private data class Template(override val name: String, override val extension: String, override val text: String) : FileTemplate

  private val internal =
    listOf(
        Template("Kotlin File", "kt", "#if (\${PACKAGE_NAME})package \${PACKAGE_NAME}\n\n#end"),
        Template("Kotlin Class", "kt", "#if (\${PACKAGE_NAME})package \${PACKAGE_NAME}\n\n#end class \${NAME} {\n}\n"),
        Template("Class", "java", "#if (\${PACKAGE_NAME})package \${PACKAGE_NAME};\n\n#end public class \${NAME} {\n}\n"),
      )
      .associateBy { it.name }

  /** The internal template [name]; there is none of another name. */
  fun getInternalTemplate(name: String): FileTemplate = internal[name] ?: throw IllegalStateException("Template not found: $name")

  companion object {
    private val instance = FileTemplateManager()

    @JvmStatic fun getInstance(project: Project): FileTemplateManager = instance
  }
}
