package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.conversations.AgentEnvironment
import com.google.studiobot.agentsdk.conversations.getConversationStorage
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** A folder where an agent run keeps files (tool outputs); the agent may read them. */
interface SessionStorage {
  val root: Path

  /** Locations the agent may access without asking. */
  val allowListedLocations: List<Path>

  /** The folder for the files of the tool call [step]. */
  fun getToolStorage(step: MutableToolCallStep): Path
}

/** The storage of conversation [trajectoryId]: `<conversation storage>/<id>/session`. */
class DefaultSessionStorage(override val root: Path) : SessionStorage {
  constructor(
    project: Project,
    environment: AgentEnvironment,
    trajectoryId: String,
  ) : this(project.getConversationStorage(environment.conversationStoragePathProvider).resolve(trajectoryId).resolve("session"))

  override val allowListedLocations: List<Path>
    get() = listOf(root)

  override fun getToolStorage(step: MutableToolCallStep): Path =
    root.resolve("tools").resolve(step.toolName).also { Files.createDirectories(it) }

  fun getSessionStorageForSubAgent(trajectoryId: String): DefaultSessionStorage =
    DefaultSessionStorage(root.resolve("subagents").resolve(trajectoryId))
}
