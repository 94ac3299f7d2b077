// Stand-in for the IntelliJ Platform's com.intellij.ide.HelpTooltip: a tooltip with a title, a
// description and a shortcut.
package com.intellij.ide

class HelpTooltip {
  var title: String? = null
    private set
  var description: String? = null
    private set
  var shortcut: String? = null
    private set

  fun setTitle(title: String?): HelpTooltip = apply { this.title = title }

  fun setDescription(description: String?): HelpTooltip = apply { this.description = description }

  fun setShortcut(shortcut: String?): HelpTooltip = apply { this.shortcut = shortcut }
}
