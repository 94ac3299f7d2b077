// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.StatusBar (the stand-in IDE's window implements it).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface StatusBar {
  val project: Project?

  /** The status bar's component (its widgets are inside). */
  val component: javax.swing.JComponent?

  fun updateWidget(id: String)

  fun getWidget(id: String): StatusBarWidget?

  var info: String?
}
