// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.ui.CommitMessage: the commit
// message field (a text area) inside a loading panel.
package com.intellij.openapi.vcs.ui

import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class CommitMessage : JPanel(BorderLayout()), CommitMessageUi {
  /**
   * editorField is a plain Swing JTextArea here, unlike the platform, where it is an
   * EditorTextField.
   */
  val editorField = JTextArea(6, 60)

  init {
    add(JScrollPane(editorField), BorderLayout.CENTER)
  }

  override var text: String
    get() = editorField.text
    set(value) {
      editorField.text = value
    }

  private val loadingPanel: JBLoadingPanel?
    get() = SwingUtilities.getAncestorOfClass(JBLoadingPanel::class.java, this) as JBLoadingPanel?

  override fun startLoading() {
    loadingPanel?.startLoading()
  }

  override fun stopLoading() {
    loadingPanel?.stopLoading()
  }
}
