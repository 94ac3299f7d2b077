// Stands in for the Android plug-in's projectsystem DependencyType: the configuration a
// dependency is added to.
package com.android.tools.idea.projectsystem

enum class DependencyType(val gradleName: String) {
  IMPLEMENTATION("implementation"),
  DEBUG_IMPLEMENTATION("debugImplementation"),
  ANNOTATION_PROCESSOR("annotationProcessor"),
}
