// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLoadingPanel: a panel whose
// content can be covered by a loading layer with a text.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout

class JBLoadingPanel(layout: LayoutManager?, parent: Disposable?) : JPanel(BorderLayout()) {
  val contentPanel = JPanel(layout ?: BorderLayout())
  private val label = JLabel().apply { isVisible = false }

  var loadingText: String? = null
    set(value) {
      field = value
      label.text = value
    }

  val isLoading: Boolean get() = label.isVisible

  init {
    val layers = JPanel().apply { this.layout = OverlayLayout(this) }
    layers.add(label)
    layers.add(contentPanel)
    super.add(layers, BorderLayout.CENTER)
  }

  fun startLoading() {
    label.isVisible = true
    repaint()
  }

  fun stopLoading() = hideLoadingLayer()

  /** Takes the loading layer away. */
  fun hideLoadingLayer() {
    label.isVisible = false
    repaint()
  }
}
