// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBList: a Swing list.
package com.intellij.ui.components

import javax.swing.JList
import javax.swing.ListModel

open class JBList<E>(model: ListModel<E>) : JList<E>(model)
