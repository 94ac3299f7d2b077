/*
 * Runs a run_shell_command call through AgentToolRun, and exactly one registered
 * ToolPayloadRenderer must accept the resulting step's payload. The test builds that renderer's
 * presenter and checks the finished command's exit code and terminal connector. It then draws
 * RunShellCommandToolUi in a 700 by 500 ImageComposeScene. After a click on the card's title, it
 * renders frames until enough red pixels show that the coloured output reached the terminal
 * canvas.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.google.studiobot.ui.tools.RunShellCommandToolUi
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The shell tool's card shows its process's output in a terminal, colours and all. */
class ShellTerminalCardTest {
  @Test
  fun `the shell tool's card shows the command's output in a terminal`() {
    ModelServer().start().use { server ->
      TestIde.withProject { project ->
        val step =
          AgentToolRun(project, server, setOf(ToolSetId.RUN_SHELL_TOOL))
            .ask("""call run_shell_command {"command": "printf '\\033[31mREDREDREDRED\\033[0m\\n'; echo done"}""")
            .single()
        // The renderer is cast to take any ToolCallPayload so the step's payload can be passed in.
        // single fails if no renderer, or more than one, accepts the payload.
        @Suppress("UNCHECKED_CAST")
        val renderer = ToolPayloadRenderer.EP_NAME.extensionList.single { it.canRender(step.payload as ToolCallPayload<*>) } as ToolPayloadRenderer<ToolCallPayload<*>, *>
        val presenter =
          renderer.createPresenter(project, step.id, MutableStateFlow(step), step.payload as ToolCallPayload<*>, MutableStateFlow(emptyMap()), MutableStateFlow(PermissionsApprovalUiState.NothingToApprove))
            as RunShellCommandToolPayloadPresenter
        val uiState = presenter.uiState.value as CustomToolUiState.RunShellCommand
        // The command has finished, so its exit code 0 is already in the state.
        assertEquals(0, uiState.exitCode)
        assertNotNull(uiState.ttyConnector)

        ImageComposeScene(700, 500) { RunShellCommandToolUi(uiState, presenter) }.use { scene ->
          // The card opens on a click on its title.
          scene.render(System.nanoTime())
          // The title node is found in the unmerged tree as the node whose text equals the state's
          // title exactly.
          val title = scene.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == uiState.title } }
          val at = title.boundsInRoot.center
          // Move, press and release at the node's centre make one primary click.
          scene.sendPointerEvent(PointerEventType.Move, at)
          scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
          scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
          // The terminal reads the process's output on its own thread: wait for the red text.
          val deadline = System.currentTimeMillis() + 30_000
          var red = 0
          // Each pass renders a frame and counts its red pixels, then sleeps 50 ms, for up to 30
          // seconds. 20 red pixels are enough to stop.
          while (red < 20 && System.currentTimeMillis() < deadline) {
            val pixels = scene.render(System.nanoTime()).toComposeImageBitmap().toPixelMap()
            // A pixel counts as red when its red channel is above 0.6 and its green and blue
            // channels are below 0.3. For example, (0.8, 0.1, 0.1) counts and (0.8, 0.5, 0.1) does
            // not.
            red = (0 until pixels.width).sumOf { x -> (0 until pixels.height).count { y -> pixels[x, y].let { it.red > 0.6f && it.green < 0.3f && it.blue < 0.3f } } }
            Thread.sleep(50)
          }
          assertNotNull(scene.nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == "TerminalCanvas" })
          assert(red >= 20) { "no red terminal text on the card" }
        }
        // onHidden is called on the presenter once the scene has been closed.
        presenter.onHidden()
      }
    }
  }

  /**
   * All semantics nodes of every owner in the scene, taken from the unmerged trees so nested text
   * nodes stay separate.
   */
  private fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

  /**
   * The node followed by all its descendants, depth first.
   */
  private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
}
