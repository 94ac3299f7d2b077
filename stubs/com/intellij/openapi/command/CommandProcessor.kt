// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.CommandProcessor: commands run at once (no undo
// stack here).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
  fun executeCommand(project: Project?, runnable: Runnable, name: String?, groupId: Any?) = runnable.run()

  fun markCurrentCommandAsGlobal(project: Project?) {}

  companion object {
    private val instance = CommandProcessor()

    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
