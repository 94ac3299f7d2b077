// Stands in for the Android plug-in's SourceProjectType: the kind of project a new project is
// migrated from, each with the project type name an import profile reports.
package com.android.tools.idea.npw.model

enum class SourceProjectType(val importProjectType: String) {
  IOS("ios"),
  REACT_NATIVE("react-native"),
  UNKNOWN("unknown"),
}
