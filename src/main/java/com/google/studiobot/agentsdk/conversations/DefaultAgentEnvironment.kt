package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.AgentSupervisorServiceImpl
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.SupervisorModelService
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRequest
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The agent environment of a project: conversations are saved under the IDE's system folder, tools
 * come from the registered [ToolsProvider]s, and the supervisor asks the model last configured.
 */
class DefaultAgentEnvironment(private val project: Project) : AgentEnvironment {
  /** The model the supervisor asks; the one a conversation of this project was last configured with. */
  @Volatile var model: ModelApi? = null

  override val conversationStoragePathProvider: ConversationStoragePathProvider =
    ConversationStoragePathProvider { p -> PathManager.getSystemDir().resolve("agent-conversations").resolve("${p.name}.${p.locationHash}") }

  /** The AGENTS.md files in a file's folder and the folders above it, up to the project's folder. */
  override val agentsMdFileProviders: List<AgentsMdFileProvider> =
    listOf(
      AgentsMdFileProvider { p, file ->
        val root = p.basePath
        generateSequence(if (file.isDirectory) file else file.parent) { it.parent }
          .takeWhile { root != null && (it.path == root || it.path.startsWith("$root/")) }
          .mapNotNull { it.findChild(AGENTS_MD) }
          .toList()
      }
    )

  override val toolsProviders: List<ToolsProvider>
    get() = ToolsProvider.EP_NAME.extensionList

  override val agentSupervisorService: AgentSupervisorService = AgentSupervisorServiceImpl()

  override val supervisorModelService: SupervisorModelService =
    object : SupervisorModelService {
      override suspend fun generateContent(request: ModelRequest): String? = null

      override suspend fun evaluate(project: Project, request: PermissionRequest, userGoal: String?): PermissionDecision {
        val model = model ?: return PermissionDecision.Ask
        val history = ConversationManager.getInstance(project).runningTrajectorySteps()
        return agentSupervisorService.evaluate(project, request, model, userGoal, this, history)
      }
    }

  override fun getCurrentEditorFile(): VirtualFile? = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()

  companion object {
    const val AGENTS_MD = "AGENTS.md"
  }
}
