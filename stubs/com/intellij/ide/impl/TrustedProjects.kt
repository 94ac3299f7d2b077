// Stand-in for the IntelliJ Platform's com.intellij.ide.impl.TrustedProjects: the stand-in IDE
// opens only projects the user chose, and trusts them.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

object TrustedProjects {
  @JvmStatic fun isTrusted(project: Project): Boolean = true
}
