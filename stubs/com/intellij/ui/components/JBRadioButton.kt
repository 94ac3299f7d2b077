// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBRadioButton.
package com.intellij.ui.components

import javax.swing.JRadioButton

open class JBRadioButton @JvmOverloads constructor(text: String? = null, selected: Boolean = false) : JRadioButton(text, selected)
