/*
 * Tests the choice grid of find_material_symbols_tool in two ways: by rendering the tool card's
 * renderer directly, and by rendering the whole trajectory panel for the material_symbol_search
 * sub-agent that calls the tool. Both tests serve icon metadata from a ModelServer route and take
 * symbol images from a temporary folder, wiring both through system properties. The tool call does
 * not return until the user picks an option. For that reason the first test runs it on another
 * thread, polls the conversations for the waiting step, builds that step's presenter and clicks an
 * option. The second test sends the query through the timeline controller and waits for the turn
 * to end.
 */
package com.android.studio.ml.designer

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialIconSearchController
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialIconSearchPayload
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialIconSearchStatus
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.container.trajectory.TrajectoryPanel
import com.google.studiobot.controller.ToolPresenterStoreImpl
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.awaitTimeline
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.api.ResolvedToolRenderer
import com.google.studiobot.ui.api.ToolCallKey
import com.google.studiobot.ui.api.ToolPayloadRenderer
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import standin.modelserver.StandInResponse
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.node

/**
 * find_material_symbols_tool with several matches: the card's choice grid shows them with their images, and a click picks
 * one; so too in the card of the material_symbol_search sub-agent that calls it.
 */
class SymbolChoiceGridTest {
  @Test
  fun `the user picks a symbol in the choice grid`() {
    ModelServer().start().use { server ->
      // The symbol images are files here: home's is there, cottage's is not.
      val images = Files.createTempDirectory("symbols")
      Files.createDirectories(images.resolve("home"))
      // Only home gets an image, a blank 24×24 ARGB PNG, so one option can load its image and the
      // other cannot.
      ImageIO.write(BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", images.resolve("home/wght400grad0opsz24.png").toFile())
      // Both icons match the keyword "home": home by its name, cottage by its tags.
      server.addRoute("GET", "/metadata/icons") { StandInResponse(body = """{"icons": [{"name": "home", "tags": ["house"]}, {"name": "cottage", "tags": ["home", "house"]}]}""") }
      System.setProperty("material.icons.metadata.url", "${server.baseUrl}/metadata/icons")
      // The template has {name} and {variant} slots. For home with variant wght400grad0opsz24 it
      // resolves to the file written above.
      System.setProperty("material.symbols.image.url", images.toUri().toString() + "{name}/{variant}.png")
      try {
        TestIde.withProject { project ->
          val answer = CompletableFuture.supplyAsync { AgentToolRun(project, server, setOf(ToolSetId.FIND_MATERIAL_SYMBOLS)).ask("call find_material_symbols_tool {\"keywords\": [\"home\"]}").single() }
          val step = waitingStep(project)
          val store = ToolPresenterStoreImpl(project)
          // Presenters are keyed by conversation id and step id; "t" is used for both the key and
          // the reconcile call.
          val key = ToolCallKey("t", step.id)
          // Reconciling with this step as the only visible one makes the store build its
          // presenter, as the timeline would.
          store.reconcileVisiblePresenters("t", listOf(step), setOf(key), emptyMap(), PermissionsApprovalUiState.NothingToApprove)
          // The casts fail at once if the store resolves this payload to anything other than a
          // Legacy renderer with a MaterialIconSearchController.
          val legacy = store.get(key) as ResolvedToolRenderer.Legacy
          @Suppress("UNCHECKED_CAST") val renderer = legacy.renderer as ToolPayloadRenderer<MaterialIconSearchPayload<*>, MaterialIconSearchController>
          val controller = legacy.controller as MaterialIconSearchController
          val scene = ImageComposeScene(600, 400) { renderer.Render(step.payload as MaterialIconSearchPayload<*>, controller) }
          try {
            // The wait needs the "home" option, the "Could not find Material symbols" text and
            // home's image present in controller.optionImages.
            val texts = scene.awaitTexts { "home" in it && "Could not find Material symbols" in it && controller.optionImages.containsKey("home") }
            assertTrue("cottage" in texts, texts.toString())
            scene.click(scene.node("cottage"))
            // The pick finishes the tool call, and its reply holds only the chosen icon as JSON
            // with its tags and score. The wait is bounded to 30 s.
            assertEquals("""[{"name":"cottage","tags":["home","house"],"score":3}]""", answer.get(30, TimeUnit.SECONDS).response.message)
          } finally {
            scene.close()
            // Releases the presenters built by reconcileVisiblePresenters.
            store.evictAllPresenters()
          }
        }
      } finally {
        System.clearProperty("material.symbols.image.url")
      }
    }
  }

  @Test
  fun `the search sub-agent's choice grid shows in its card on the timeline, and a pick there ends the turn`() {
    ModelServer().start().use { server ->
      server.addRoute("GET", "/metadata/icons") { StandInResponse(body = """{"icons": [{"name": "home", "tags": ["house"]}, {"name": "cottage", "tags": ["home", "house"]}]}""") }
      System.setProperty("material.icons.metadata.url", "${server.baseUrl}/metadata/icons")
      // No images: each option shows its load failure.
      System.setProperty("material.symbols.image.url", Files.createTempDirectory("symbols").toUri().toString() + "{name}.png")
      try {
        TestIde.withProject { project ->
          withController(project, server) { controller ->
            val scene = ImageComposeScene(1000, 3000) { TrajectoryPanel.Screen(controller) }
            try {
              // The outer call starts the sub-agent with a query that itself scripts the
              // find_material_symbols_tool call, escaped as a JSON string.
              controller.handleEvent(TrajectoryEvent.SubmitQuery("""call material_symbol_search {"query": "call find_material_symbols_tool {\"keywords\": [\"home\"]}"}"""))
              // The grid shows inside the sub-agent's card while the run is still waiting.
              scene.awaitTexts { "Searching Material symbols" in it && "cottage" in it }
              scene.click(scene.node("cottage"))
              // The turn has ended once the run has stopped and a model footer is on the timeline.
              val timeline = controller.awaitTimeline { !it.isConversationRunning && it.items.any { item -> item is TimelineItemUiState.ModelFooter } }
              // Only the outer sub-agent call becomes a ToolCall item; the inner tool call stays
              // inside its card.
              assertEquals("material_symbol_search", timeline.items.filterIsInstance<TimelineItemUiState.ToolCall>().single().toolName)
              val answer = timeline.items.filterIsInstance<TimelineItemUiState.ModelResponse>().last().markdown!!.rawMarkdown
              // The last model response carries the picked option's JSON.
              assertTrue(answer.contains("\"name\":\"cottage\""), answer)
            } finally {
              scene.close()
            }
          }
        }
      } finally {
        System.clearProperty("material.symbols.image.url")
      }
    }
  }

  /**
   * Polls every 20 ms for up to 30 s for the first ToolCallStep, in any loaded conversation, whose
   * MaterialIconSearchPayload is WaitingForChoice. A state that is not yet Loaded counts as no
   * conversations. Throws AssertionError if the deadline passes.
   */
  private fun waitingStep(project: com.intellij.openapi.project.Project): ToolCallStep {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
      val conversations = (ConversationManager.getInstance(project).conversationsState.value as? ConversationsState.Loaded)?.conversations.orEmpty()
      conversations.flatMap { it.state.value.trajectory.steps }.filterIsInstance<ToolCallStep>()
        .firstOrNull { (it.payload as? MaterialIconSearchPayload<*>)?.status is MaterialIconSearchStatus.WaitingForChoice }
        ?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("No choice offered in time")
  }
}
