// Stands in for the Android plug-in's DependencyScopeType: which source set's dependencies are
// asked about.
package com.android.tools.idea.projectsystem

enum class DependencyScopeType {
  MAIN,
  UNIT_TEST,
  ANDROID_TEST,
}
