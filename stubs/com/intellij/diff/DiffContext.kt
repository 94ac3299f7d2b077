// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContext: where a diff viewer is shown
// (its project, and user data the window and its extensions share).
package com.intellij.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

open class DiffContext(open val project: Project?) : UserDataHolderBase()
