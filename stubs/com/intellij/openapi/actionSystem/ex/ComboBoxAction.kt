// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ex.ComboBoxAction: a
// toolbar button showing the presentation's text that opens a popup menu of the group's actions
// (each updated first; the preselected one marked).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.util.Condition
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

abstract class ComboBoxAction : AnAction(), CustomComponentAction {
  var popupTitle: String? = null
    private set

  fun setPopupTitle(title: String?) {
    popupTitle = title
  }

  protected abstract fun createPopupActionGroup(button: JComponent, dataContext: DataContext): DefaultActionGroup

  protected open fun isSmallVariant(): Boolean = true

  protected open fun getPreselectCondition(): Condition<AnAction>? = null

  /** The popup's actions as updated for [dataContext], each with its presentation. */
  fun popupActions(button: JComponent, dataContext: DataContext): List<Pair<AnAction, Presentation>> =
    createPopupActionGroup(button, dataContext).getChildren(null).map { action ->
      val event = AnActionEvent.createEvent(action, dataContext, null, "ComboBoxPopup", ActionUiKind.POPUP, null)
      action.update(event)
      action to event.presentation
    }

  override fun actionPerformed(e: AnActionEvent) {
    val button = e.inputEvent?.component as? JComponent ?: return
    showPopup(button, e.dataContext)
  }

  private fun showPopup(button: JComponent, dataContext: DataContext) {
    val preselect = getPreselectCondition()
    val menu = JPopupMenu(popupTitle)
    for ((action, presentation) in popupActions(button, dataContext)) {
      if (!presentation.isVisible) continue
      val marked = preselect?.value(action) == true
      menu.add(JMenuItem((if (marked) "\u2022 " else "") + (presentation.text ?: "")).apply {
        isEnabled = presentation.isEnabled
        addActionListener { action.actionPerformed(AnActionEvent.createEvent(action, dataContext, presentation, "ComboBoxPopup", ActionUiKind.POPUP, null)) }
      })
    }
    menu.show(button, 0, button.height)
  }

  /**
   * Clicking this button updates and runs the popup's actions with an empty data context, so they
   * find no project or editor, unlike the platform, which uses the button's own context.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent =
    JButton(presentation.text).apply { addActionListener { showPopup(this, DataContext.EMPTY_CONTEXT) } }
}
