// Stands in for the IntelliJ Platform (com.intellij.ui.components.JBLabel): a label.
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String = "") : JLabel(text)
