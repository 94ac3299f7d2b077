/*
 * Maps each configuration scope to the folder searched for it, built from the project's base path,
 * the user's home and the IDE's config directory.
 */
package com.google.studiobot.agentsdk.config

import com.google.studiobot.datamodel.config.ConfigScope
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths

/** The folders configuration files are looked for in, by scope. */
data class ConfigProjectEnvironment(val roots: Map<ConfigScope, Path>) {
  companion object {
    fun compute(project: Project): ConfigProjectEnvironment =
      ConfigProjectEnvironment(
        buildMap {
          // A project with no base path gets no PROJECT_ROOT entry, so ConfigLocator skips that
          // scope.
          project.basePath?.let { put(ConfigScope.PROJECT_ROOT, Paths.get(it)) }
          System.getProperty("user.home")?.let { put(ConfigScope.USER_HOME, Paths.get(it)) }
          // The IDE scope is always present, unlike the two entries above.
          put(ConfigScope.IDE, PathManager.getConfigDir())
        }
      )
  }
}
