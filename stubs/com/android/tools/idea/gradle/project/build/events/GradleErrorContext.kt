// Stands in for the Android plug-in's GradleErrorContext: what is known of a Gradle build or sync
// error (task, message, details, where it came from, the files it names).
package com.android.tools.idea.gradle.project.build.events

import com.intellij.openapi.vfs.VirtualFile

data class GradleErrorContext(
  val gradleTask: String?,
  val errorMessage: String?,
  val fullErrorDetails: String?,
  val source: Source?,
  val sourceFiles: List<VirtualFile> = emptyList(),
) {
  enum class Source {
    BUILD,
    SYNC,
  }
}
