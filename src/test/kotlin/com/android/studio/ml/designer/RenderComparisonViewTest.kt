/*
 * Drives the render_compose_preview card, as the registered tool presenter builds it, in an
 * offscreen Compose scene. Each test renders a preview through AgentToolRun and has a
 * ToolPresenterStoreImpl reconcile that step as the visible tool call of conversation "t". It then
 * renders the step's payload with the legacy renderer and controller the store resolves. The first
 * test switches comparison tabs after a second render; the second edits the file after rendering
 * and uses Roll Back. Both close the scene and evict the store's presenters afterwards.
 */
package com.android.studio.ml.designer

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.controller.ToolPresenterStoreImpl
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.PermissionsApprovalUiState
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ResolvedToolRenderer
import com.google.studiobot.ui.api.ToolCallKey
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.node

/** The before/after comparison of a preview rendered twice, as the registered render_compose_preview card shows it. */
class RenderComparisonViewTest {
  private val files =
    mapOf(
      "settings.gradle.kts" to "include(\":app\")\n",
      "app/build.gradle.kts" to "plugins { id(\"com.android.application\") }\n",
      "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"><application/></manifest>\n",
      "app/src/main/java/com/example/Greeting.kt" to
        "package com.example\n\n@Preview(widthDp = 120, heightDp = 80)\n@Composable\nfun GreetingPreview() { Text(\"Hello\") }\n",
    )

  @Test
  fun `a second render shows the comparison, and its tabs switch between the images`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val run = AgentToolRun(project, server, setOf(ToolSetId.RENDER_COMPOSE_PREVIEW))
        val call = "call render_compose_preview {\"filePath\": \"${project.basePath}/app/src/main/java/com/example/Greeting.kt\", \"composableName\": \"GreetingPreview\"}"
        // The first render only builds history. The second step's payload carries the earlier
        // image for comparison.
        run.ask(call)
        val (second) = run.ask(call)
        val store = ToolPresenterStoreImpl(project)
        val key = ToolCallKey("t", second.id)
        // The step is passed with its key as visible and with nothing awaiting approval, so
        // get(key) below finds its presenter.
        store.reconcileVisiblePresenters("t", listOf(second), setOf(key), emptyMap(), PermissionsApprovalUiState.NothingToApprove)
        val legacy = store.get(key) as ResolvedToolRenderer.Legacy
        // The unchecked cast fixes the renderer's type parameters to this tool's payload, so
        // Render accepts it.
        @Suppress("UNCHECKED_CAST") val renderer = legacy.renderer as ToolPayloadRenderer<RenderComposePreviewTool.Payload, PayloadController>
        val scene = ImageComposeScene(900, 1200) { renderer.Render(second.payload as RenderComposePreviewTool.Payload, legacy.controller) }
        try {
          val texts = scene.awaitTexts { "Rendered preview of GreetingPreview" in it && "Split View" in it }
          // Filtering keeps on-screen order, so this assertion pins the order of the four tabs.
          assertEquals(listOf("Previous", "New", "Split View", "Diff"), texts.filter { it in setOf("Previous", "New", "Split View", "Diff") })
          scene.click(scene.node("Split View"))
          // After Split View, "Previous" and "New" each show twice. After Diff, "Previous" is left
          // once.
          scene.awaitTexts { t -> t.count { it == "Previous" } == 2 && t.count { it == "New" } == 2 }
          scene.click(scene.node("Diff"))
          scene.awaitTexts { t -> t.count { it == "Previous" } == 1 }
        } finally {
          scene.close()
          store.evictAllPresenters()
        }
      }
    }
  }

  @Test
  fun `the card's Roll Back restores the files to what they held at the render, once confirmed`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val path = "${project.basePath}/app/src/main/java/com/example/Greeting.kt"
        val (step) = AgentToolRun(project, server, setOf(ToolSetId.RENDER_COMPOSE_PREVIEW))
          .ask("call render_compose_preview {\"filePath\": \"$path\", \"composableName\": \"GreetingPreview\"}")
        val file = LocalFileSystem.getInstance().findFileByPath(path)!!
        val rendered = String(file.contentsToByteArray())
        // VFS content changes run inside a write action. Afterwards the file no longer matches
        // what was rendered.
        ApplicationManager.getApplication().runWriteAction { file.setBinaryContent("package com.example\n".toByteArray()) }
        val store = ToolPresenterStoreImpl(project)
        val key = ToolCallKey("t", step.id)
        store.reconcileVisiblePresenters("t", listOf(step), setOf(key), emptyMap(), PermissionsApprovalUiState.NothingToApprove)
        val legacy = store.get(key) as ResolvedToolRenderer.Legacy
        @Suppress("UNCHECKED_CAST") val renderer = legacy.renderer as ToolPayloadRenderer<RenderComposePreviewTool.Payload, PayloadController>
        val scene = ImageComposeScene(900, 1200) { renderer.Render(step.payload as RenderComposePreviewTool.Payload, legacy.controller) }
        // Sets the answer Messages gives to the confirmation. It is reset to null in finally.
        Messages.testAnswer = Messages.YES
        try {
          scene.awaitTexts { "Roll Back" in it }
          // The click runs on the event thread, and invokeAndWait waits for it, so the file is
          // read only after Roll Back ran.
          ApplicationManager.getApplication().invokeAndWait { scene.click(scene.node("Roll Back")) }
          assertEquals(rendered, String(file.contentsToByteArray()))
        } finally {
          Messages.testAnswer = null
          scene.close()
          store.evictAllPresenters()
        }
      }
    }
  }
}
