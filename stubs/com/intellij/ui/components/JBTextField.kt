// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextField.
package com.intellij.ui.components

import javax.swing.JTextField

open class JBTextField @JvmOverloads constructor(text: String? = null, columns: Int = 0) : JTextField(text, columns)
