// Stand-in for the IntelliJ Platform's com.intellij.application.options.colors.ColorAndFontOptions: the
// color-scheme settings page, opened at a named group. The stand-in IDE has no color-scheme page, so
// there is nothing to select.
package com.intellij.application.options.colors

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.options.ex.Settings

object ColorAndFontOptions {
  /** Selects the color page of [group] in the open Settings dialog; false when there is none. */
  @JvmStatic
  fun selectOrEditColor(context: DataContext, search: String?, group: String): Boolean {
    val settings = Settings.KEY.getData(context) ?: return false
    val page = settings.find(group) ?: return false
    settings.select(page)
    return true
  }
}
