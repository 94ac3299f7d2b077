// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnActionEvent: the context an action runs in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent

open class AnActionEvent(
  val dataContext: DataContext,
  val presentation: Presentation,
  val place: String,
  val uiKind: ActionUiKind,
  val inputEvent: InputEvent?,
  val modifiers: Int,
  val actionManager: ActionManager,
) {
  constructor(inputEvent: InputEvent?, dataContext: DataContext, place: String, presentation: Presentation, actionManager: ActionManager, modifiers: Int) :
    this(dataContext, presentation, place, ActionUiKind.NONE, inputEvent, modifiers, actionManager)

  val project: Project? get() = getData(CommonDataKeys.PROJECT)

  val isFromContextMenu: Boolean get() = uiKind is ActionUiKind.Popup && place.contains("Popup")

  val isFromActionToolbar: Boolean get() = uiKind is ActionUiKind.Toolbar

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  fun <T : Any> getRequiredData(key: DataKey<T>): T = getData(key) ?: error("${key.name} is not in the data context")

  fun withDataContext(dataContext: DataContext): AnActionEvent =
    AnActionEvent(dataContext, presentation, place, uiKind, inputEvent, modifiers, actionManager)

  companion object {
    @JvmStatic fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?): AnActionEvent =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, uiKind, event, event?.modifiersEx ?: 0, ActionManager.getInstance())

    @JvmStatic fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?): AnActionEvent =
      createEvent(dataContext, presentation ?: action.templatePresentation.clone(), place, uiKind, event)

    @JvmStatic fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      createEvent(dataContext, presentation, place, ActionUiKind.NONE, null)
  }
}
