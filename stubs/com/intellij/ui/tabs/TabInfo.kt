// Stand-in for the IntelliJ Platform's com.intellij.ui.tabs.TabInfo: one tab, with the object it shows.
package com.intellij.ui.tabs

class TabInfo(val `object`: Any?)
