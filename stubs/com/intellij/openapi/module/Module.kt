// Stand-in for the IntelliJ Platform's com.intellij.openapi.module.Module: a module of a project.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

interface Module : ComponentManager {
  val name: String

  val project: Project
}
