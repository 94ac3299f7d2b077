package com.android.studio.ml.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * The module to work in: [preferred] when it passes [module], else the only module of the project that does,
 * else the one the user picks. With none, [errorMessage] is shown (when given) and the result is null.
 */
fun selectModule(
  project: Project,
  preferred: Module? = null,
  module: (Module) -> Boolean = { true },
  errorMessage: String? = null,
): Module? {
  if (preferred != null && module(preferred)) return preferred
  val candidates = ModuleManager.getInstance(project).modules.filter(module)
  return when (candidates.size) {
    0 -> {
      errorMessage?.let { Messages.showErrorDialog(project, it, "No Module Found") }
      null
    }
    1 -> candidates.single()
    else -> {
      val names = candidates.map { it.name }.toTypedArray()
      val index = Messages.showChooseDialog(project, "Choose the module to use", "Select Module", null, names, names.first())
      candidates.getOrNull(index)
    }
  }
}
