package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** One agent turn of a tool window conversation, with a tool call the model makes. */
class AgentTurnTest {
  @Test
  fun turnDispatchesToolCallAndRecordsSteps() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        // The tool is a sub-agent: it runs its own turn, which ends with its hand_off call.
        val helper = AgentConfiguration(name = "helper")
        // A custom agent with no prompt sections, tool sets or skills; the helper sub-agent added
        // by copy shows up to the model as a tool named helper.
        val config = AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = emptySet(), staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false).copy(subAgents = listOf(helper))
        val conversation = ConversationManager.getInstance(project).createConversation(config)
        // Events are kept in a copy-on-write list because they may be delivered on coroutine
        // threads while the turn runs.
        val events = CopyOnWriteArrayList<ConversationEvent>()
        conversation.addListener(object : ConversationListener { override fun onEvent(event: ConversationEvent) { events += event } })

        runBlocking {
          conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
          // The outer call's task is itself a script, a call to hand_off with result "The answer
          // is 42", which drives the helper's own turn; its inner quotes are escaped once for
          // JSON.
          conversation.submitUserQuery("""call helper {"task": "call hand_off {\"result\": \"The answer is 42\"}"}""")
        }

        val steps = conversation.conversationTrajectory.steps
        assertTrue(steps.first() is SystemStep)
        assertTrue(steps.any { it is UserQueryStep && it.text.startsWith("call helper") })
        // The model's first reply holds exactly one tool call, to helper.
        val call = steps.filterIsInstance<ModelResponseStep>().first().getToolCalls().single()
        assertEquals("helper", call.name)
        val toolStep = steps.filterIsInstance<ToolCallStep>().single()
        assertEquals(StepStatus.DONE, toolStep.status)
        // The hand_off result comes back as the tool's message, marked with the sub-agent status
        // rather than a plain tool result.
        assertEquals(ToolExecutionStatus.SUB_AGENT_RESULT, toolStep.response.executionStatus)
        assertEquals("The answer is 42", toolStep.response.message)
        val answer = steps.last() as ModelResponseStep
        assertTrue(answer.text!!.contains("The answer is 42"), answer.text)
        // The final reply repeats the answer and makes no further call, which ends the turn.
        assertTrue(answer.getToolCalls().isEmpty())
        // hand_off ran inside the helper's turn, yet its start event reached this conversation's
        // listener.
        assertTrue(events.any { it is ConversationEvent.ToolCallStarted && it.step.toolName == "hand_off" })
        assertTrue(events.any { it is ConversationEvent.ToolCallFinished && it.step.toolName == "helper" })
        // UserQueryFinished must come after every tool event.
        assertTrue(events.last() is ConversationEvent.UserQueryFinished)
      }
    }
  }

  @Test
  fun agentsMdOfTheOpenFileJoinsTheContext() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("AGENTS.md" to "Use tabs.\n", "app/src/Main.kt" to "fun main() {}\n")) { project ->
        val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/app/src/Main.kt")!!
        // Opening Main.kt makes it the current file; the AGENTS.md it should pull in sits at the
        // project root, two directories above it.
        FileEditorManager.getInstance(project).openFile(file, true)
        val conversation = ConversationManager.getInstance(project).createConversation(AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = emptySet(), staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false))
        runBlocking {
          conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
          conversation.submitUserQuery("Format Main.kt")
        }
        val context = conversation.conversationTrajectory.steps.filterIsInstance<ContextStep>()
        // The context step must name AGENTS.md and include its content; on failure the context
        // steps are printed.
        assertTrue(context.any { it.text.contains("AGENTS.md") && it.text.contains("Use tabs.") }, context.toString())
        // The model is asked the user's query, not the context put before it (the current time).
        assertEquals("You asked: Format Main.kt", conversation.conversationTrajectory.steps.filterIsInstance<ModelResponseStep>().last().text)
      }
    }
  }
}
