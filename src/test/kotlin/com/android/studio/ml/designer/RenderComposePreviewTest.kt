/*
 * Calls render_compose_preview through AgentToolRun on a two-file project and checks the returned
 * message, image blobs and payload. A first render yields one image blob sized by the preview's
 * widthDp and heightDp. A second render of the same call adds the previous image and a history
 * label. Three bad calls in one ask give their error messages in call order.
 */
package com.android.studio.ml.designer

import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.google.aiplugin.agents.tools.AgentToolRun
import com.google.studiobot.datamodel.tools.ToolSetId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** render_compose_preview called by the model: image and semantics, the previous image on a second render, errors. */
class RenderComposePreviewTest {
  private val files =
    mapOf(
      "settings.gradle.kts" to "include(\":app\")\n",
      "app/build.gradle.kts" to "plugins { id(\"com.android.application\") }\n",
      "app/src/main/AndroidManifest.xml" to "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"><application/></manifest>\n",
      "app/src/main/java/com/example/Greeting.kt" to
        "package com.example\n\n@Composable\nfun Greeting(name: String) { Text(\"Hello \$name\") }\n\n@Preview(widthDp = 120, heightDp = 80)\n@Composable\nfun GreetingPreview() { Greeting(\"you\") }\n",
      "app/src/main/java/com/example/Broken.kt" to "package com.example\n\n@Preview\n@Composable\nfun BrokenPreview() { Text(\"x\"\n",
    )

  @Test
  fun `preview rendered to an image with its semantics, compared with the previous render, errors reported`() {
    ModelServer().start().use { server ->
      TestIde.withProject(files) { project ->
        val file = "${project.basePath}/app/src/main/java/com/example/Greeting.kt"
        val run = AgentToolRun(project, server, setOf(ToolSetId.RENDER_COMPOSE_PREVIEW))
        val call = "call render_compose_preview {\"filePath\": \"$file\", \"composableName\": \"GreetingPreview\"}"
        val (first) = run.ask(call)
        // The semantics dump gives the root bounds 0, 0, 120, 80, matching widthDp = 120 and
        // heightDp = 80. The quotes around the name appear backslash-escaped in the message.
        assertTrue(first.response.message.contains("ComposeView (left: 0, top: 0, right: 120, bottom: 80) text=\\\"GreetingPreview\\\""), first.response.message)
        val image = ImageIO.read(ByteArrayInputStream(first.response.blobs.single().data))
        assertEquals(120 to 80, image.width to image.height)
        val (second) = run.ask(call)
        val payload = second.payload as RenderComposePreviewTool.Payload
        assertNotNull(payload.previousImageBlob)
        assertNotNull(payload.historyLabel)
        // The second render returns two blobs where the first returned one, because the previous
        // image travels with the new one.
        assertEquals(2, second.response.blobs.size)
        val errors =
          run.ask(
            """
            call render_compose_preview {"filePath": "${project.basePath}/app/src/main/java/com/example/Broken.kt", "composableName": "BrokenPreview"}
            call render_compose_preview {"filePath": "${project.basePath}/Missing.kt", "composableName": "X"}
            call render_compose_preview {"filePath": "$file", "composableName": "Greeting"}
            """.trimIndent()
          ).map { it.response.message }
        // Broken.kt leaves a call unclosed, Missing.kt does not exist, and Greeting is a
        // composable without @Preview. These give the three messages in that order.
        assertEquals(listOf("The file Broken.kt failed to compile", "File not found.", "Failed to find preview element."), errors)
      }
    }
  }
}
