/*
 * Implements an agent tool that opens a file, given by absolute path, in the IDE editor. The
 * handler first publishes a display payload and then resolves the path through the virtual file
 * system. It then either reports file-not-found or schedules the editor to open the file and
 * reports success.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

@ToolDescription(
  summary = "Opens a file in the IDE editor.",
  description =
    "Use this tool to open a specific file in the IDE editor tab for the user to view.",
  examples = [],
)
@ToolResult(description = "A status message indicating whether the file was opened.")
class OpenFileTool() : Tool<OpenFileToolArgs> {

  override val name = "open_file"

  private class Handler(private val context: ToolContext, private val args: OpenFileToolArgs) :
    ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.updatePayload(
        SimplePayload(
          args = args,
          runningDisplayText = "Opening ${args.filePath}",
          completedDisplayText = "Opened ${args.filePath}",
        )
      )

      val absolutePath = args.filePath
      // Passing true lets the lookup refresh the virtual file system, so a file written to disk
      // since the last refresh can still be found. A malformed path string makes Paths.get throw
      // rather than return null.
      val targetFile: VirtualFile? = VfsUtil.findFile(Paths.get(absolutePath), true)

      // A failed lookup and a file that does not exist both give ERR_FILE_NOT_FOUND and end the
      // run before anything is opened.
      if (targetFile == null || !targetFile.exists()) {
        step.setResponse(
          Response.error(
            message = "File not found at $absolutePath",
            status = ToolExecutionStatus.ERR_FILE_NOT_FOUND,
          )
        )
        return
      }

      // Opening an editor is UI work, so it is queued with invokeLater. The true argument focuses
      // the opened editor. The success response below is set right away, before the queued call
      // has run.
      invokeLater { FileEditorManager.getInstance(context.project).openFile(targetFile, true) }
      step.setResponse(Response.success("File opened successfully"))
    }
  }

  override fun createHandler(context: ToolContext, args: OpenFileToolArgs): ToolHandler =
    Handler(context, args)

  override fun getPayloadSerializer() = SimplePayload.serializer(OpenFileToolArgs.serializer())

  override val serializationId = "SimplePayload_OpenFileTool_v1"
}
