// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ex.ToolWindowManagerEx.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

abstract class ToolWindowManagerEx : ToolWindowManager() {
  companion object {
    @JvmStatic fun getInstanceEx(project: Project): ToolWindowManagerEx = getInstance(project) as ToolWindowManagerEx
  }
}
