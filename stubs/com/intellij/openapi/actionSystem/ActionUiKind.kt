// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionUiKind: where an action is shown.
package com.intellij.openapi.actionSystem

interface ActionUiKind {
  interface Popup : ActionUiKind
  interface Toolbar : ActionUiKind

  companion object {
    @JvmField val NONE: ActionUiKind = object : ActionUiKind {}
    @JvmField val TOOLBAR: Toolbar = object : Toolbar {}
    @JvmField val POPUP: Popup = object : Popup {}
    @JvmField val MAIN_MENU: Popup = object : Popup {}
  }
}
