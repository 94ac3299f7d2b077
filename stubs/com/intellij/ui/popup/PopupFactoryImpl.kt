// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.PopupFactoryImpl (its action-group popup
// and items): the visible actions of a group as a popup list.
package com.intellij.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.ui.popup.list.ListPopupImpl
import javax.swing.Icon

/**
 * The popup updates each non-separator child once when it is built, keeping visible ones, and
 * disabled ones only if the options allow. Choosing an item updates it again and runs it only
 * while it is enabled.
 */
object PopupFactoryImpl {
  /** An action of a popup, with its presentation at the time the popup opened. */
  class ActionItem(val action: AnAction, val text: String, val icon: Icon?, val isEnabled: Boolean) {
    override fun toString(): String = text
  }

  open class ActionGroupPopup(
    parentPopup: Any?,
    title: String?,
    actionGroup: ActionGroup,
    private val dataContext: DataContext,
    private val place: String,
    presentationFactory: PresentationFactory,
    options: ActionPopupOptions,
    disposeCallback: Runnable?,
  ) : ListPopupImpl(title) {
    override val items: List<Any> =
      actionGroup.getChildren(null).filter { it !is Separator }.mapNotNull { action ->
        val event = AnActionEvent.createEvent(dataContext, presentationFactory.getPresentation(action), place, com.intellij.openapi.actionSystem.ActionUiKind.POPUP, null)
        action.update(event)
        val p = event.presentation
        if (!p.isVisible || (!p.isEnabled && !options.showDisabledActions)) null
        else ActionItem(action, p.text ?: action.templatePresentation.text ?: "", p.icon, p.isEnabled)
      }

    override fun choose(item: Any) {
      val action = (item as ActionItem).action
      val event = AnActionEvent.createEvent(dataContext, null, place, com.intellij.openapi.actionSystem.ActionUiKind.POPUP, null)
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    }
  }
}
