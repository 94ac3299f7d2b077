package com.android.studio.ml

import com.android.ide.common.gradle.Dependency
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.intellij.openapi.project.Project

/** Finds the newest version of a Maven artifact for [project]. */
class VersionLookup(private val project: Project) {
  /** The newest version of [artifact] ("group:name" or "group:name:version"), or null when none is known. */
  fun lookupVersions(artifact: String): String? {
    val coordinate = if (artifact.count { it == ':' } >= 2) artifact else "$artifact:+"
    val dependency = Dependency.parse(coordinate)
    return RepositoryUrlManager.get().resolveDependencyRichVersion(dependency, project, null)
  }
}
