package com.android.studio.ml.bot.context

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Finds the AGENTS.md files (and the files they reference) that apply to a project. */
interface AgentsMdFileProvider {
  suspend fun getAgentsMdFiles(project: Project): List<VirtualFile>
}
