package com.google.studiobot.agentsdk.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Shows files by their path relative to the project folder (absolute outside it). */
class ProjectRelativePathCalculator(private val project: Project) {
  fun getRelativePath(file: VirtualFile): String = file.projectRelativePath(project)
}
