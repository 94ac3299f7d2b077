// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.EditorTabbedContainer: the tabs of an
// editor window.
package com.intellij.openapi.fileEditor.impl

import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.TabInfo

class EditorTabbedContainer internal constructor(private val window: EditorWindow) {
  val tabs: JBTabs = object : JBTabs {
    override fun findInfo(`object`: Any): TabInfo? = window.fileList.firstOrNull { it == `object` }?.let { TabInfo(it) }

    // The stand-in window draws its editor tabs with a JTabbedPane, which has no label component per tab.
    override fun getTabLabel(info: TabInfo): java.awt.Component? = null
  }
}
