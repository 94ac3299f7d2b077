package com.android.studio.ml.npa.import_

import java.io.File

/** A kind of source project that can be migrated to Android, and how its name and package are read. */
data class MigrationProfile(
  val displayName: String,
  /** The wizard's name of the source project type (`ios`, `react-native`, ...). */
  val projectType: String,
  val frameworkNames: List<String>,
  val rootSkillName: String,
  private val nameFromProject: (File) -> String?,
) {
  /** The app name the source project gives itself, else its folder's name. */
  fun extractProjectName(root: File): String = nameFromProject(root) ?: root.name

  /** A package name made from the project name: `com.example.<lowercase letters and digits>`. */
  fun extractPackageName(root: File): String =
    "com.example." + extractProjectName(root).lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "app" }.let { if (it[0].isDigit()) "app$it" else it }
}
