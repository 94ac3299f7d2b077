// Stands in for the Android plug-in's projectsystem Token: an extension that applies to some
// project systems only.
package com.android.tools.idea.projectsystem

interface Token {
  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean
}
