// Stands in for the Android plug-in's RepositoryUrlManager: finds the version a dependency
// request resolves to. The stand-in IDE has no Maven repository index, so only a request that
// names one exact version resolves (to that version); ranges and "+" resolve to nothing.
package com.android.tools.idea.gradle.repositories

import com.android.ide.common.gradle.Dependency
import com.intellij.openapi.project.Project
import java.util.function.Predicate

class RepositoryUrlManager private constructor() {
  fun resolveDependencyRichVersion(dependency: Dependency, project: Project?, filter: Predicate<String>?): String? {
    val version = dependency.version?.toString() ?: return null
    if (version.any { it in "+[]()," }) return null
    return version.takeIf { filter == null || filter.test(it) }
  }

  companion object {
    private val shared = RepositoryUrlManager()

    @JvmStatic fun get(): RepositoryUrlManager = shared
  }
}
