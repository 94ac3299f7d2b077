// Stand-in for the IntelliJ Platform's com.intellij.diff.impl.DiffSettingsHolder: the diff settings
// of each place diffs are shown (a group name), here the order of the diff tools, kept in the
// application's properties.
package com.intellij.diff.impl

import com.intellij.ide.util.PropertiesComponent

object DiffSettingsHolder {
  class DiffSettings private constructor(private val group: String) {
    /** The diff tools' class names, the preferred one first. */
    val diffToolsOrder: List<String>
      get() = PropertiesComponent.getInstance().getValue(key())?.split(',')?.filter { it.isNotEmpty() }.orEmpty()

    fun setDiffToolsOrder(order: List<String>) = PropertiesComponent.getInstance().setValue(key(), order.joinToString(","))

    private fun key() = "diff.$group.toolsOrder"

    companion object {
      @JvmStatic fun getSettings(group: String): DiffSettings = DiffSettings(group)
    }
  }
}
