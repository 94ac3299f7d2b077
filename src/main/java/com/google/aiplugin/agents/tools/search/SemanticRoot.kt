package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile

/** The kind of root a search result lies under; the response lists results by it. */
enum class SemanticRoot(val label: String, val description: String) {
  Gradle("Gradle", "Gradle files"),
  AndroidSdk("AndroidSdk", "Android SDK"),
  ProjectSource("ProjectSource", "Project source"),
  GeneratedFiles("GeneratedFiles", "Generated files"),
  Unclassified("Unclassified", "Other files");

  companion object {
    /**
     * The content root of [file] as a grouping key: its path, prefixed with `GeneratedFiles:` for
     * generated files; "" for files outside the content.
     */
    fun getContentRootWithLabel(project: Project, file: VirtualFile): String = runReadAction {
      val root = ProjectFileIndex.getInstance(project).getContentRootForFile(file)?.path ?: return@runReadAction ""
      if (GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(file, project)) "${GeneratedFiles.label}:$root" else root
    }
  }
}
