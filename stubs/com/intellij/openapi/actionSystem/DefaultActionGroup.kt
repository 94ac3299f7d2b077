// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DefaultActionGroup: a list of actions.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Supplier
import javax.swing.Icon

open class DefaultActionGroup : ActionGroup {
  private val children = CopyOnWriteArrayList<AnAction>()

  constructor() : super()
  constructor(vararg actions: AnAction) : super() {
    children.addAll(actions)
  }
  constructor(actions: List<AnAction>) : super() {
    children.addAll(actions)
  }
  constructor(name: String?, popup: Boolean) : super(name, popup)
  constructor(name: String?, actions: List<AnAction>) : super(name, false) {
    children.addAll(actions)
  }
  constructor(shortName: Supplier<String>, popup: Boolean) : super(shortName, popup)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

  val childActionsOrStubs: Array<AnAction> get() = children.toTypedArray()

  val childrenCount: Int get() = children.size

  fun add(action: AnAction) {
    children.add(action)
  }

  fun add(action: AnAction, constraint: Constraints) {
    val index = when (constraint.anchor) {
      Anchor.FIRST -> 0
      Anchor.LAST -> children.size
      // When relativeToActionId names no child, BEFORE and AFTER append at the end for good; the
      // platform instead holds the action back and places it once that anchor action is added.
      Anchor.BEFORE -> children.indexOfFirst { ActionManager.getInstance().getId(it) == constraint.relativeToActionId }.takeIf { it >= 0 } ?: children.size
      Anchor.AFTER -> children.indexOfFirst { ActionManager.getInstance().getId(it) == constraint.relativeToActionId }.takeIf { it >= 0 }?.plus(1) ?: children.size
    }
    children.add(index, action)
  }

  fun addAll(vararg actions: AnAction) {
    children.addAll(actions)
  }

  fun addAll(actions: Collection<AnAction>) {
    children.addAll(actions)
  }

  fun addSeparator() = add(Separator.getInstance())

  fun addSeparator(text: String?) = add(Separator(text))

  fun remove(action: AnAction) {
    children.remove(action)
  }

  fun removeAll() = children.clear()

  fun containsAction(action: AnAction): Boolean = action in children
}

enum class Anchor { FIRST, LAST, BEFORE, AFTER }

class Constraints(val anchor: Anchor, val relativeToActionId: String?) {
  companion object {
    @JvmField val FIRST = Constraints(Anchor.FIRST, null)
    @JvmField val LAST = Constraints(Anchor.LAST, null)
  }
}
