package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.ToolFileInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** How a tool call shows a file: its name. */
object ToolFileInfoFactory {
  fun fromVirtualFile(virtualFile: VirtualFile, project: Project): ToolFileInfo =
    ToolFileInfo(virtualFile, icon = null, displayName = virtualFile.name)
}
