package com.android.studio.ml.backends

import com.android.studio.ml.geminicoder.localharness.JetskiProcessManager
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.standInModel
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.AgentHarnessServer
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Agent conversations run in the local agent harness: its answers and its calls of the IDE's tools. */
class LocalAgentHarnessTest {
  @Test
  fun `the harness answers, and runs the IDE's tools through it`() {
    AgentHarnessServer().start().use { harness ->
      ModelServer().start().use { server ->
        System.setProperty(JetskiProcessManager.PORT_PROPERTY, harness.port.toString())
        System.setProperty(JetskiProcessManager.API_KEY_PROPERTY, harness.apiKey)
        System.setProperty("studiobot.flags.localAgentHarness", "true")
        try {
          TestIde.withProject { project ->
            val config = AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = emptySet(), staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false).copy(subAgents = listOf(AgentConfiguration(name = "helper")))
            val conversation = ConversationManager.getInstance(project).createConversation(config)
            runBlocking {
              conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
              conversation.submitUserQuery("What runs this conversation?")
              conversation.submitUserQuery("""call helper {"task": "call hand_off {\"result\": \"The answer is 42\"}"}""")
            }
            val steps = conversation.conversationTrajectory.steps
            assertTrue(steps.filterIsInstance<UserQueryStep>().any { it.text == "What runs this conversation?" })
            val answers = steps.filterIsInstance<ModelResponseStep>().map { it.text }
            assertEquals("You asked: What runs this conversation?", answers.first())
            // single fails if helper was called zero times or more than once.
            val toolStep = steps.filterIsInstance<ToolCallStep>().single { it.toolName == "helper" }
            assertEquals("The answer is 42", toolStep.response.message)
            assertEquals("The answer is 42", answers.last())
          }
        } finally {
          System.clearProperty("studiobot.flags.localAgentHarness")
        }
      }
    }
  }
}
