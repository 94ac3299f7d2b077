// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.IdeActions: ids of platform actions and groups.
package com.intellij.openapi.actionSystem

object IdeActions {
  const val ACTION_EDITOR_PASTE = "EditorPaste"
  const val ACTION_EDITOR_PASTE_SIMPLE = "EditorPasteSimple"
  const val ACTION_PASTE = "\$Paste"
  const val ACTION_COPY = "\$Copy"
  const val ACTION_NEXT_DIFF = "NextDiff"
  const val ACTION_PREVIOUS_DIFF = "PreviousDiff"
  const val GROUP_EDITOR_POPUP = "EditorPopupMenu"
  const val GROUP_MAIN_MENU = "MainMenu"
  const val GROUP_TOOLS_MENU = "ToolsMenu"
}
