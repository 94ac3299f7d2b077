// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnAction: a user action.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.DumbAware
import java.util.function.Supplier
import javax.swing.Icon

abstract class AnAction() {
  val templatePresentation: Presentation = Presentation()

  /** The action's own shortcuts (the keymap's come from plugin.xml). */
  var shortcutSet: ShortcutSet = CustomShortcutSet.EMPTY

  var templateText: String?
    get() = templatePresentation.text
    set(value) {
      templatePresentation.text = value
    }

  constructor(text: String?) : this() {
    templatePresentation.text = text
  }

  constructor(text: String?, description: String?, icon: Icon?) : this(text) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  constructor(icon: Icon?) : this() {
    templatePresentation.icon = icon
  }

  constructor(text: Supplier<String>) : this(text.get())

  constructor(text: Supplier<String>, icon: Icon?) : this(text.get(), null, icon)

  constructor(text: Supplier<String>, description: Supplier<String>, icon: Icon?) : this(text.get(), description.get(), icon)

  abstract fun actionPerformed(e: AnActionEvent)

  /**
   * The component is ignored and only the shortcut set is stored, unlike the platform, which also
   * registers the shortcut on that component.
   */
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?) {
    this.shortcutSet = shortcutSet
  }

  open fun update(e: AnActionEvent) {}

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  open fun isDumbAware(): Boolean = this is DumbAware

  open fun beforeActionPerformedUpdate(e: AnActionEvent) = update(e)

  override fun toString(): String = templatePresentation.text ?: javaClass.name
}
