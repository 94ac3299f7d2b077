// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBPasswordField.
package com.intellij.ui.components

import javax.swing.JPasswordField

open class JBPasswordField : JPasswordField()
