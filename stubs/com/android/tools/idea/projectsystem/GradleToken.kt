// Stands in for the Android plug-in's GradleToken: the marker of extensions that apply to Gradle
// projects; such an extension applies when the project system is the Gradle one.
package com.android.tools.idea.projectsystem

import com.android.tools.idea.projectsystem.gradle.GradleProjectSystem

interface GradleToken : Token {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = projectSystem is GradleProjectSystem
}
