// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionPlaces.
package com.intellij.openapi.actionSystem

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val POPUP = "popup"
  const val MAIN_MENU = "MainMenu"
  const val EDITOR_POPUP = "EditorPopup"
  const val EDITOR_TOOLBAR = "EditorToolbar"
  const val TOOLWINDOW_TITLE = "ToolwindowTitle"
  const val KEYBOARD_SHORTCUT = "keyboard shortcut"
  const val ACTION_SEARCH = "GoToAction"
  const val STATUS_BAR_PLACE = "StatusBarPlace"
  const val NOTIFICATION = "Notification"
}
