package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.SupervisorModelService
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** What conversations of a project share: storage, tools, AGENTS.md files and the supervisor. */
interface AgentEnvironment {
  val conversationStoragePathProvider: ConversationStoragePathProvider
  val agentsMdFileProviders: List<AgentsMdFileProvider>
  val toolsProviders: List<ToolsProvider>
  val agentSupervisorService: AgentSupervisorService
  val supervisorModelService: SupervisorModelService

  /** The file open in the editor, given to the agent as context. */
  fun getCurrentEditorFile(): VirtualFile?
}

/** Where a project's conversations are saved. */
fun interface ConversationStoragePathProvider {
  fun getStoragePath(project: Project): Path
}

/** The folder of [project]'s conversations. */
fun Project.getConversationStorage(provider: ConversationStoragePathProvider): Path = provider.getStoragePath(this)

/** Finds the AGENTS.md (instruction) files that apply to a file. */
fun interface AgentsMdFileProvider {
  fun getAgentsMdFiles(project: Project, file: VirtualFile): List<VirtualFile>
}
