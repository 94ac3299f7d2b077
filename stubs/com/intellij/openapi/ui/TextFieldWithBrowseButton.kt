// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.TextFieldWithBrowseButton: a text
// field with a button that chooses a file for it.
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField

open class TextFieldWithBrowseButton(descriptor: FileChooserDescriptor? = null, project: Project? = null) : JPanel(BorderLayout()) {
  val textField = JTextField()
  val button = JButton("…")

  var text: String
    get() = textField.text
    set(value) {
      textField.text = value
    }

  /** A field whose button runs [browseActionListener]. */
  constructor(browseActionListener: java.awt.event.ActionListener) : this() {
    button.addActionListener(browseActionListener)
  }

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
    if (descriptor != null) {
      button.addActionListener { FileChooser.chooseFile(descriptor, this, project, null)?.let { text = it.path } }
    }
  }
}
