// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTabbedPane: a tabbed pane.
package com.intellij.ui.components

import javax.swing.JTabbedPane

open class JBTabbedPane : JTabbedPane()
