// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.ActionButton (the
// called client-property key).
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.HelpTooltip
import com.intellij.openapi.util.Key

object ActionButton {
  /** The presentation's client property of a rich tooltip. */
  @JvmField val CUSTOM_HELP_TOOLTIP: Key<HelpTooltip> = Key.create("CustomHelpTooltip")
}
