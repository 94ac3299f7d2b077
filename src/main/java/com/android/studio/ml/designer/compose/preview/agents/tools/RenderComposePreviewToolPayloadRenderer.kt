/*
 * Draws the timeline card for a preview render. canRender accepts only RenderComposePreviewTool
 * payloads, and createController wraps the project. Render decodes the payload's current and
 * previous image blobs, shows the comparison when both decode, and shows the single image when
 * only the current one does. The title switches from the running text to the completed text once a
 * current image decodes. The rollback button appears only when the controller carries a project
 * and the handler allows a rollback to the payload's history label.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toPainter
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import androidx.compose.ui.unit.dp
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallRollbackHandler
import com.google.studiobot.ui.tools.toolIconKey

/**
 * The timeline card of a render_compose_preview call: the rendered preview, and once there is an
 * earlier render of the same preview, the before/after comparison ([ComparisonView]); "Roll Back" undoes the
 * changes made since the render (its local-history label), after a confirmation ([ToolCallRollbackHandler]).
 */
class RenderComposePreviewToolPayloadRenderer : ToolPayloadRenderer<RenderComposePreviewTool.Payload, PayloadController> {
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is RenderComposePreviewTool.Payload

  override fun createController(project: Project, stepId: String, step: ToolCallStep, payload: RenderComposePreviewTool.Payload): PayloadController =
    Controller(project)

  /** The card's project, where "Roll Back" restores the files to the local-history label the render put. */
  class Controller(val project: Project) : PayloadController

  @Composable
  override fun Render(payload: RenderComposePreviewTool.Payload, controller: PayloadController) {
    // Decoding is remembered per blob, so recomposition does not read the PNG again. ImageIO.read
    // returns null for data it cannot decode, so current can be null even when a blob is present,
    // and then the running title shows.
    val current = remember(payload.imageBlob) { payload.imageBlob?.toImage() }
    val previous = remember(payload.previousImageBlob) { payload.previousImageBlob?.toImage() }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      ToolIconAndTitle(icon = toolIconKey(payload.icon), title = if (current != null) payload.completedDisplayText else payload.runningDisplayText, collapsed = false)
      payload.error?.let { Text(it) }
      when {
        // The comparison needs both renders; on the first render of a preview, previous is null
        // and the plain image shows instead.
        current != null && previous != null -> ComparisonView(previous, current)
        current != null -> Image(remember(current) { current.toPainter() }, contentDescription = payload.args.composableName)
      }
      // A controller of any other type leaves project null, which hides the rollback button.
      val project = (controller as? Controller)?.project
      val rollback = remember { ToolCallRollbackHandler() }
      // The check is remembered per history label: it runs once for each label rather than on
      // every recomposition, and is not asked again while the label stays the same.
      if (project != null && remember(payload.historyLabel) { rollback.canShowRollbackAction(project, payload.historyLabel) }) {
        OutlinedButton(onClick = { rollback.performRollback(project, payload.historyLabel) }) {
          Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.rollback.action"))
        }
      }
    }
  }

  /**
   * The image is decoded from the blob's bytes in memory, and the result is null when the format
   * is not readable.
   */
  private fun Blob.toImage() = ImageIO.read(ByteArrayInputStream(data))
}
