// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.JBTabs: a tab strip.
package com.intellij.ui.tabs

import java.awt.Component

interface JBTabs {
  /** The tab showing [object] (for editor tabs, a file), if any. */
  fun findInfo(`object`: Any): TabInfo?

  fun getTabLabel(info: TabInfo): Component?
}
