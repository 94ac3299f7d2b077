package com.google.cloud.tools.intellij.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** The project the user works in: the first open one, if any. */
val currentProject: Project?
  get() = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed }
