// Stand-in for the IntelliJ Platform's com.intellij.ide.actions.AboutDialog: the About box; its extended text names
// the IDE, its build and the runtime.
package com.intellij.ide.actions

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.Project

class AboutDialog(private val project: Project?) {
  val extendedAboutText: String
    get() {
      val info = ApplicationInfo.getInstance()
      return buildString {
        appendLine(info.fullApplicationName)
        appendLine("Build #${info.build}")
        appendLine("Runtime version: ${System.getProperty("java.runtime.version")} ${System.getProperty("os.arch")}")
        appendLine("VM: ${System.getProperty("java.vm.name")} by ${System.getProperty("java.vm.vendor")}")
        appendLine("${System.getProperty("os.name")} ${System.getProperty("os.version")}")
      }
    }
}
