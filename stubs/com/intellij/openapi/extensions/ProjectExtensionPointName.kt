// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ProjectExtensionPointName:
// an extension point whose extensions are read per project.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project

class ProjectExtensionPointName<T : Any>(val name: String) {
  fun getExtensionList(project: Project): List<T> = standin.ide.Extensions.get(name, project)
}
