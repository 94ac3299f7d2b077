package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.module.Module
import com.intellij.psi.xml.XmlFile
import java.io.File

/** Finds the activities that use a layout: the module's Kotlin/Java classes that name `R.layout.<layout>`. */
object LayoutUsageFinder {
  private val packageRegex = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
  private val classRegex = Regex("""\bclass\s+(\w+)""")

  /** The fully qualified names of the classes of [module] that refer to the layout [psiFile]. */
  fun findActivities(psiFile: XmlFile, module: Module): List<String> {
    val layout = psiFile.virtualFile?.let { File(it.path) } ?: return emptyList()
    val moduleDir =
      generateSequence(layout.parentFile) { it.parentFile }
        .firstOrNull { dir -> File(dir, "build.gradle.kts").isFile || File(dir, "build.gradle").isFile }
        ?: return emptyList()
    val reference = Regex("""\bR\.layout\.${Regex.escape(layout.nameWithoutExtension)}\b""")
    return File(moduleDir, "src").walkTopDown()
      .filter { it.isFile && (it.extension == "kt" || it.extension == "java") }
      .mapNotNull { file ->
        val text = file.readText()
        if (!reference.containsMatchIn(text)) return@mapNotNull null
        val name = classRegex.find(text)?.groupValues?.get(1) ?: return@mapNotNull null
        packageRegex.find(text)?.groupValues?.get(1)?.let { "$it.$name" } ?: name
      }
      .toList()
  }
}
