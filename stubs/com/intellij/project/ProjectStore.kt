// Stand-in for the IntelliJ Platform's com.intellij.project.stateStore (the project's storage): its base folder.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Path

class ProjectStore(private val project: Project) {
  val projectBasePath: Path
    get() = Path.of(project.basePath ?: error("The project ${project.name} has no folder"))
}

val Project.stateStore: ProjectStore
  get() = ProjectStore(this)
