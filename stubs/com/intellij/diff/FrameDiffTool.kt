// Stand-in for the IntelliJ Platform's com.intellij.diff.FrameDiffTool: a diff tool whose viewer is
// a component (shown in a frame, or embedded).
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface FrameDiffTool {
  val name: String

  fun canShow(context: DiffContext, request: DiffRequest): Boolean

  fun createComponent(context: DiffContext, request: DiffRequest): DiffViewer

  /** A diff viewer: its component, ready once [init] ran; disposed with its owner. */
  interface DiffViewer : Disposable {
    val component: JComponent

    fun init()
  }
}
