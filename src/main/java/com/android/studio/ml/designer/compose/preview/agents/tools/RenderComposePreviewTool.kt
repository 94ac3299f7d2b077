/*
 * Compiles one Kotlin file, renders a named composable from it as a preview, and returns the PNG
 * together with a text hierarchy of the rendered views for an agent. Handler.run checks in order
 * that the file exists, that it is not AI-excluded and that the render succeeded, then logs usage,
 * builds the semantics text with traverse, and encodes the image off the main thread. When the
 * diff flag is on, the image from the previous render of the same file and composable is attached
 * as well. It comes from a per-project cache or from earlier steps' payloads in the trajectory.
 * Payload serves as the step's live state and as its stored record, so earlier records are read
 * back here.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.history.BotLocalHistoryService
import com.android.studio.ml.designer.compose.preview.agents.analytics.ComposeRendererUsageTracker
import com.android.tools.adtui.ImageUtils
import com.android.tools.idea.uibuilder.scene.accessibilityBasedHierarchyParser
import com.android.tools.idea.uibuilder.scene.getAccessibilityText
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.android.tools.rendering.RenderService
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tool to compile the provided Composable and render a Compose Preview. */
@ToolDescription(
  summary = "Renders a Compose Preview and returns the image and UI hierarchy if successful",
  description =
    "This tool compiles the given file and renders the specified Composable. All other files are assumed to have been successfully compiled from a successful project build.\n" +
      "Assumes the given file contains the given composable, and that the Composable is annotated with @Preview or a Multipreview annotation.\n" +
      "Returns a PNG image and a JSON payload containing the 'semantics' of the UI (a hierarchy with absolute bounds and accessibility text).",
)
@ToolResult(
  description =
    "A JSON object containing UI 'semantics' and an image blob on success, or an error message containing the failure reason or render error stack trace."
)
class RenderComposePreviewTool : Tool<ComposePreviewToolArgs> {
  /**
   * The same literal is compared with earlier steps' toolName when looking for a previous render,
   * so renaming it here alone breaks that lookup.
   */
  override val name: String = "render_compose_preview"

  override val serializationId: String = "RenderComposePreviewToolPayload_RenderComposePreviewTool_v1"

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<ComposePreviewToolArgs>> = Payload.serializer()

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler {
    return Handler(context, args)
  }

  /**
   * One handler is created per tool call and keeps that call's args for every payload it writes.
   */
  private class Handler(private val context: ToolContext, private val args: ComposePreviewToolArgs) : ToolHandler {
    private val localHistoryService = BotLocalHistoryService.getInstance(context.project)

    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Writing a payload that holds only the args lets the step show its running text before
      // compilation starts.
      step.updatePayload(Payload(args))

      // Every usage event measures renderTimeMs from here, so the time spent on file lookup and
      // compilation is included.
      val startTime = System.currentTimeMillis()
      val project = context.project
      val composableName = args.composableName
      // Passing true allows a VFS refresh, so a file that has only just been written to disk can
      // still be found.
      val virtualFile = VfsUtil.findFile(Paths.get(args.filePath), true)

      if (virtualFile == null) {
        reportError(step, RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.error.fileNotFound"),
                    ToolExecutionStatus.ERR_FILE_NOT_FOUND,
                    startTime)
        return
      }

      // The exclusion check runs inside a read action, and an excluded file is rejected before
      // anything is compiled.
      val isBlockedByAiExclude = readAction {
        AiExcludeService.getInstance(project).isFileExcluded(virtualFile)
      }

      if (isBlockedByAiExclude) {
        reportError(step, RenderToolEvent.RenderError.ERROR_BLOCKED_BY_AI_EXCLUDE,
                    SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.error.blockedByAiExclude"),
                    ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
                    startTime)
        return
      }

      // The accessibility-based parser determines the rootViews shape that extractSemantics walks
      // later.
      val result = ComposeRenderer.render(
        project,
        composableName,
        virtualFile,
        shouldCompileFile = true,
        customViewInfoParser = accessibilityBasedHierarchyParser,
        renderTopic = RenderAsyncActionExecutor.RenderingTopic.AI_GENERATED_PREVIEW
      )

      // Compilation time is passed along so that a render failing after a successful compile still
      // records how long compiling took.
      if (result is ComposeRenderer.ComposeRendererResponse.Error) {
        reportError(step, result.status, result.errorMessage,
                    ToolExecutionStatus.ERROR_OCCURRED,
                    startTime, result.compilationDurationMs)
        return
      }

      // Any result that is not Error is assumed to be Success, and a different subtype would make
      // this cast throw.
      val success = result as ComposeRenderer.ComposeRendererResponse.Success
      ComposeRendererUsageTracker.logEvent(
        isComposeRendererToolSuccessful = true,
        isCurrentPanelComposePanel = true,
        compilationTimeMs = success.compilationDurationMs,
        renderTimeMs = System.currentTimeMillis() - startTime
      )

      val semantics = extractSemantics(success.renderResult.rootViews)

      val (imageBlob, previousImageBlob) = withContext(Dispatchers.IO) {
        // When the rendered image has no copy, both blobs come back null and the check further
        // down reports the failure.
        val bufferedImage = success.renderResult.renderedImage.copy ?: return@withContext null to null
        // Round previews are clipped to an ellipse, so the area outside the display is left out of
        // the PNG.
        val finalImage = if (success.isRound) ImageUtils.ellipticalClip(bufferedImage, null) else bufferedImage
        ByteArrayOutputStream().use { byteArrayOutputStream ->
          ImageIO.write(finalImage, "png", byteArrayOutputStream)
          val bytes = byteArrayOutputStream.toByteArray()

          val prevBlob = if (StudioBotFlags.getInstance().isRenderToolDiffViewerEnabled) {
            // The key joins path and name, for example "/app/Main.kt:Greeting", so each composable
            // in a file keeps its own entry.
            val cacheKey = "${args.filePath}:${args.composableName}"
            val cache = RenderComposePreviewCache.getInstance(project)
            // Fall back to the image of the most recent earlier render of the same composable in this trajectory.
            val previousBytes = cache.get(cacheKey) ?: trajectory.steps.asReversed()
              .filterIsInstance<ToolCallStep>()
              .filter { it.id != step.id }
              .filter { it.toolName == "render_compose_preview" }
              .firstOrNull { step ->
                val stepFilePath = step.args["filePath"] ?: step.args["file_path"]
                // Earlier steps may store their arguments under camelCase or snake_case keys, so
                // both spellings are tried, and a step with a missing or different value does not
                // match.
                val stepComposableName = step.args["composableName"] ?: step.args["composable_name"]
                stepFilePath == args.filePath && stepComposableName == args.composableName
              }
              ?.let { matchingStep -> (matchingStep.payload as? Payload)?.imageBlob ?: matchingStep.response?.blobs?.firstOrNull() }
              ?.let { blob ->
                try {
                  // The blob's file on disk is tried first, and on any exception the bytes held in
                  // the blob itself are used.
                  Files.readAllBytes(blob.path)
                } catch (e: Exception) {
                  blob.data
                }
              }

            // The cache is updated only after the previous bytes have been read; if this ran
            // first, the current image would come back as its own previous image.
            cache.put(cacheKey, bytes)
            // With no earlier render found, there is no previous blob and only the current image
            // is returned.
            previousBytes?.let { context.blobFactory.createBlob(it, "image/png") }
          } else {
            null
          }

          // The first element is the current image and the second is the optional previous image,
          // matching the destructuring order above.
          context.blobFactory.createBlob(bytes, "image/png") to prevBlob
        }
      }

      // Reaching this point means only that the rendered image had no copy.
      if (imageBlob == null) {
        val errorMessage = SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.error.failedToGetImage")
        step.updatePayload(Payload(args, error = errorMessage))
        step.response = Response.error(errorMessage, ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      // A local-history label is created only after a successful render, which gives a point that
      // can be rolled back to.
      val historyLabel = if (StudioBotFlags.getInstance().isRenderToolRollbackEnabled) {
        localHistoryService.createSystemLabel()
      } else {
        null
      }

      // The text response carries only the semantics string, and the images go separately as
      // blobs.
      val toolResponse = buildJsonObject {
        put("semantics", semantics)
      }

      step.updatePayload(Payload(args, imageBlob, previousImageBlob, semantics, historyLabel = historyLabel))
      // listOfNotNull drops a missing previous image, so the current image is always the first
      // blob.
      step.response = Response.success(toolResponse.toString(), listOfNotNull(imageBlob, previousImageBlob))
    }

    /**
     * Logs a failed usage event with its timing, then writes the same message to both the payload
     * and the response so the timeline and the agent see the same error.
     */
    private fun reportError(
      step: MutableToolCallStep,
      renderError: RenderToolEvent.RenderError,
      errorMessage: String,
      executionStatus: ToolExecutionStatus,
      startTime: Long,
      compilationDurationMs: Long = 0L
    ) {
      ComposeRendererUsageTracker.logEvent(
        isComposeRendererToolSuccessful = false,
        renderError = renderError,
        isCurrentPanelComposePanel = true,
        compilationTimeMs = compilationDurationMs,
        renderTimeMs = System.currentTimeMillis() - startTime
      )
      step.updatePayload(Payload(args, error = errorMessage))
      step.response = Response.error(errorMessage, executionStatus)
    }

    /**
     * Each root view starts at depth 0 with a zero offset, and the lines for the roots are
     * appended one after another.
     */
    private fun extractSemantics(rootViews: List<ViewInfo>): String {
      val sb = StringBuilder()
      rootViews.forEach { traverse(sb, it, 0, 0, 0) }
      return sb.toString()
    }

    /**
     * View bounds are relative to the parent, so offsets build up on the way down; under a parent
     * at absolute left 10, a child with left 5 and right 50 is written as left 15 and right 60,
     * indented two more spaces.
     */
    private fun traverse(sb: StringBuilder, viewInfo: ViewInfo, depth: Int, absX: Int, absY: Int) {
      val safeView = RenderService.getSafeBounds(viewInfo)
      val left = absX + safeView.left
      val top = absY + safeView.top
      val right = absX + safeView.right
      val bottom = absY + safeView.bottom

      // A class name such as "a.b.ComposeView" becomes "ComposeView", and a view with no class
      // name is labelled "View".
      val role = safeView.className?.substringAfterLast('.') ?: "View"
      val text = getAccessibilityText(safeView)

      val indent = "  ".repeat(depth)
      sb.append("$indent$role (left: $left, top: $top, right: $right, bottom: $bottom)")

      if (!text.isNullOrBlank()) {
        // Backslashes are escaped first so that the backslashes added by the later replacements
        // are not doubled, and a real newline ends up as the two characters \n, which keeps each
        // view on one line.
        val escapedText = text.replace("\\", "\\\\")
          .replace("\"", "\\\"")
          .replace("\n", "\\n")
          .replace("\r", "\\r")
          .replace("\t", "\\t")
        sb.append(" text=\"$escapedText\"")
      }
      sb.append("\n")

      safeView.children.forEach { traverse(sb, it, depth + 1, left, top) }
    }
  }

  /**
   * Every field other than args defaults to null, so this single class records the running, error
   * and success states of a step.
   */
  @Serializable
  @SerialName("RenderComposePreviewToolPayload")
  data class Payload(
    override val args: ComposePreviewToolArgs,
    val imageBlob: Blob? = null,
    val previousImageBlob: Blob? = null,
    val semantics: String? = null,
    val error: String? = null,
    val historyLabel: String? = null
  ) : ToolCallPayload<ComposePreviewToolArgs> {
    /**
     * The running and completed texts are computed from the args on each access, so they always
     * show the composable's name.
     */
    override val icon: ToolIconEnum = ToolIconEnum.IMAGE
    override val runningDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.running", args.composableName)

    override val completedDisplayText: String
      get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.renderPreview.completed", args.composableName)
  }
}
