package com.android.studio.ml.bot.permissions

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Asks for a URL (or URL prefix, or "*") to add to a URL permission's list. */
class UrlEntryDialog : DialogWrapper(null) {
  private val textField = JBTextField(null, 40)

  /** The URL typed in, trimmed. */
  val enteredUrl: String
    get() = textField.text.trim()

  init {
    setTitle("Add URL")
    init()
  }

  override fun createCenterPanel(): JComponent =
    JPanel(BorderLayout(0, 4)).apply {
      add(JLabel("Enter a URL, a URL prefix, or * for all URLs"), BorderLayout.NORTH)
      add(textField, BorderLayout.CENTER)
    }

  override fun doValidateAll(): List<ValidationInfo> =
    if (enteredUrl.isEmpty()) listOf(ValidationInfo("Enter a URL", textField)) else emptyList()
}
