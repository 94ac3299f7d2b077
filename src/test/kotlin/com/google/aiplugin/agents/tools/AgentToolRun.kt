package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.modelserver.ModelServer

/** Test helper: one agent turn with the given tool sets, the stand-in model server calling tools as `call NAME {json}` lines say. */
object AgentToolRun {
  fun run(project: Project, server: ModelServer, toolSets: Set<ToolSetId>, query: String): List<ToolCallStep> {
    val config = AgentConfigurations.customAgent(emptyList(), toolSets, emptyList(), false)
    val conversation = ConversationManager.getInstance(project).createConversation(config)
    runBlocking {
      conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
      try {
        withTimeout(60_000) { conversation.submitUserQuery(query) }
      } catch (e: Exception) {
        val steps = conversation.conversationTrajectory.steps
        throw AssertionError("The turn did not end: " + steps.joinToString("\n") { s -> (s as? ToolCallStep)?.let { "${it.toolName} ${it.status} ${it.response}" } ?: s.toString() }, e)
      }
    }
    return conversation.conversationTrajectory.steps.filterIsInstance<ToolCallStep>()
  }
}
