// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.ComponentPopupBuilder: the settings of a
// popup showing a component; size memory, moving and resizing are not kept.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.project.Project
import java.awt.Dimension
import javax.swing.JComponent

class ComponentPopupBuilder(private val content: JComponent, private val focusComponent: JComponent?) {
  private var title: String? = null
  private var minSize: Dimension? = null
  private var requestFocus = false

  fun setProject(project: Project?) = this

  fun setMinSize(size: Dimension?) = apply { minSize = size }

  fun setRequestFocus(requestFocus: Boolean) = apply { this.requestFocus = requestFocus }

  fun setFocusable(focusable: Boolean) = this

  fun setResizable(resizable: Boolean) = this

  fun setCancelOnClickOutside(cancel: Boolean) = this

  fun setTitle(title: String?) = apply { this.title = title }

  fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean) = this

  fun createPopup(): JBPopup = JBPopup(content, focusComponent, title, minSize, requestFocus)
}
