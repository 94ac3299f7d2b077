package com.google.tools.intellij.aiplugin.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

/** The project the user works in: the first open one, if any. */
fun getCurrentProject(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed }
