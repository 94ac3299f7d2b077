package com.google.studiobot.agentsdk

import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationProxy
import com.google.studiobot.agentsdk.conversations.ConversationStatus
import com.google.studiobot.agentsdk.conversations.DefaultAgentEnvironment
import com.google.studiobot.agentsdk.conversations.getConversationStorage
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.controller.ActiveConversationOrchestrator
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Conversations are saved after each turn, come back hollow, load on first use and are evicted when idle. */
class ConversationLifecycleTest {
  @Test
  fun conversationIsSavedLoadedHydratedAndEvicted() {
    ModelServer().start().use { server ->
      TestIde.withProject(mapOf("build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n")) { project ->
        runBlocking {
          val manager = ConversationManager.getInstance(project)
          // GREP is the tool set enabled here, so the scripted grep call has a tool to run.
          val conversation = manager.createConversation(AgentConfigurations.customAgent(promptSectionOperations = emptyList(), toolSetIds = setOf(ToolSetId.GREP), staticSkillIds = emptyList(), shouldRegisterStaticSkillsAsTools = false))
          conversation.configureWith(standInModel(server.baseUrl), RunConfig(), GenerationConfig.defaultForAgent())
          conversation.submitUserQuery("Explain the build\ncall grep {\"pattern\": \"plugins\"}")
          // The title is set asynchronously, so the metadata flow is awaited until it carries one.
          assertEquals("Explain the build", withTimeout(30_000) { conversation.metadata.first { it.title != null } }.title)
          // READY with steps means the turn has finished; the files on disk are checked only after
          // this.
          withTimeout(30_000) { conversation.state.first { it.status == ConversationStatus.READY && it.trajectory.steps.isNotEmpty() } }

          val environment = DefaultAgentEnvironment(project)
          // Each conversation has its own directory, named by its id, under the project's
          // conversation storage root.
          val dir = project.getConversationStorage(environment.conversationStoragePathProvider).resolve(conversation.id)
          assertTrue(Files.exists(dir.resolve("metadata.json")))
          assertTrue(Files.readString(dir.resolve("steps.jsonl")).contains("Explain the build"))

          // Loading reads only the metadata; the steps come back on first use.
          val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
          // Only the metadata is read here, which is why the title is available before hydration.
          val loaded = ConversationProxy.load(dir, project, environment, scope)!!
          assertFalse(loaded.isHydratedForTest())
          assertEquals("Explain the build", loaded.metadata.value.title)
          loaded.hydrate()
          assertTrue(loaded.isHydratedForTest())
          val steps = loaded.conversationTrajectory.steps
          // Hydration restores the same number of steps the live conversation holds.
          assertEquals(conversation.conversationTrajectory.steps.size, steps.size)
          assertTrue(steps.any { it is UserQueryStep && it.text.startsWith("Explain the build") })
          assertTrue((steps.last() as ModelResponseStep).text!!.isNotBlank())
          // The tool call comes back with the payload its tool showed.
          val grep = steps.filterIsInstance<ToolCallStep>().single()
          assertEquals("grep", grep.toolName)
          // The tool payload comes back from disk equal to the one the live conversation recorded.
          assertEquals(conversation.conversationTrajectory.steps.filterIsInstance<ToolCallStep>().single().payload, grep.payload)
          assertNotNull(grep.payload)

          // Recent use keeps it loaded; once idle it goes back to its metadata.
          loaded.tryEvict()
          assertTrue(loaded.isHydratedForTest())
          // A threshold of -1 counts it as idle at once, forcing eviction.
          loaded.tryEvict(threshold = -1)
          assertFalse(loaded.isHydratedForTest())
          // Eviction drops the steps but keeps the metadata.
          assertEquals("Explain the build", loaded.metadata.value.title)

          // A saved conversation that is selected (here one read back from its bundle, known by its metadata) shows its steps.
          val imported = manager.importConversationBundle(manager.saveConversationBundle(conversation))!!
          // The orchestrator is pointed at the imported copy, which is known only by its metadata
          // until it is selected here.
          val shown = ActiveConversationOrchestrator(manager, scope, imported.id).activeConversation
          // Waits for the active conversation flow to emit a non-null conversation whose steps
          // have loaded.
          val shownSteps = withTimeout(30_000) { shown.first { it != null && it.state.trajectory.steps.isNotEmpty() } }!!.state.trajectory.steps
          assertTrue(shownSteps.any { it is UserQueryStep && it.text.startsWith("Explain the build") })

          // Saves that overlap (renames here; a turn's last save and an edit's rollback in the window) all complete.
          coroutineScope { repeat(8) { launch(Dispatchers.IO) { conversation.rename("Renamed $it") } } }
          // Eight renames ran at once on the IO pool and coroutineScope waited for all of them;
          // any one may land last, so only the common prefix is checked.
          assertTrue(Files.readString(dir.resolve("metadata.json")).contains("Renamed"))

          manager.deleteConversation(conversation.id)
          // Deleting removes the conversation's whole directory, metadata and steps alike.
          assertFalse(Files.exists(dir))
        }
      }
    }
  }
}
