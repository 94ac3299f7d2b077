/*
 * Runs agent turns through the agent SDK. The constructor creates a custom-agent conversation that
 * offers only the given tool sets. Each ask registers a listener, configures the conversation with
 * the model at server.baseUrl, and submits the query. A background loop meanwhile answers
 * permission requests, and ask then returns only the tool-call steps that query added. The seen
 * counter carries over between asks on one instance, so several asks can share a conversation. The
 * companion's run is the one-shot form.
 */
package com.google.aiplugin.agents.tools

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.agentsdk.tools.PermissionRequestPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.modelserver.ModelServer

/**
 * Test helper: one agent turn with the given tool sets, the stand-in model server calling tools as
 * `call NAME {json}` lines say. When the user is asked for a permission, the option whose label
 * starts with [answer] is chosen.
 */
class AgentToolRun(private val project: Project, private val server: ModelServer, toolSets: Set<ToolSetId>, includeMcpTools: Boolean = false) {
  /**
   * The agent has no prompt sections and no static skills, and MCP tools are included only when
   * includeMcpTools is true.
   */
  private val conversation =
    ConversationManager.getInstance(project)
      .createConversation(AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = toolSets, staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false).copy(includeMcpTools = includeMcpTools))
  /**
   * This counts the tool-call steps already returned; the trajectory keeps growing across asks.
   */
  private var seen = 0

  /** Runs one turn; returns the tool calls it made. */
  fun ask(query: String, answer: String = "Allow", onToolFinished: (ToolCallStep) -> Unit = {}): List<ToolCallStep> {
    // A new listener is added on every ask and removed in finally, so one ask's callback never
    // fires during another ask.
    val listener =
      object : ConversationListener {
        override fun onEvent(event: ConversationEvent) {
          if (event is ConversationEvent.ToolCallFinished) onToolFinished(event.step)
        }
      }
    conversation.addListener(listener)
    runBlocking {
      conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
      val user =
        launch(Dispatchers.Default) {
          while (isActive) {
            for (request in conversation.state.value.userRequests.values.filterIsInstance<PermissionRequestPayload>()) {
              // first throws if no option's label starts with answer, for example "Allow" or
              // "Cancel".
              val option = request.missingApprovals.flatMap { it.options }.first { it.label.startsWith(answer) }
              request.sendUserRequestResult(option.approve())
            }
            delay(20)
          }
        }
      try {
        // The turn may take at most 60 seconds; a timeout or any other failure goes to the catch
        // below.
        withTimeout(60_000) { conversation.submitUserQuery(query) }
      } catch (e: Exception) {
        val steps = conversation.conversationTrajectory.steps.filterIsInstance<ToolCallStep>()
        // The message lists each tool step's name, status and response, which shows where the turn
        // stopped.
        throw AssertionError("The turn did not end: " + steps.joinToString("\n") { "${it.toolName} ${it.status} ${it.response}" }, e)
      } finally {
        // The polling loop only ends on cancellation. Without this cancel, runBlocking would wait
        // for it forever.
        user.cancel()
        conversation.removeListener(listener)
      }
    }
    val steps = conversation.conversationTrajectory.steps.filterIsInstance<ToolCallStep>()
    // Example: the first ask ends with 3 steps, returns all 3 and sets seen to 3. A second ask
    // that ends with 4 steps returns only the fourth.
    return steps.drop(seen).also { seen = steps.size }
  }

  companion object {
    /**
     * This builds a new instance each time, so seen starts at 0 and every step of the turn is
     * returned.
     */
    fun run(project: Project, server: ModelServer, toolSets: Set<ToolSetId>, query: String, answer: String = "Allow"): List<ToolCallStep> =
      AgentToolRun(project, server, toolSets).ask(query, answer)
  }
}
