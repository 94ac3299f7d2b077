/*
 * Answers a tool call with a paginated structural outline of one file. The run method checks the
 * path, then stores payload state on the step in stages. It asks for read permission and loads the
 * document, reloading it from disk when it has no unsaved edits. Inside one read action it builds
 * the outline from the PSI file, keeps up to 100 items from the requested offset, records a
 * content checksum and returns a text listing. Each failure ends with an error response on the
 * step.
 */
package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager

internal class ReadFileOutlineToolHandler(
  private val context: ToolContext,
  private val args: ReadFileOutlineArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {

  /**
   * The payload set here is what every later cast of step.payload to ReadFileOutlinePayload relies
   * on.
   */
  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(
      ReadFileOutlinePayload(
        request = args,
      )
    )
    val file = findVirtualFile(args.absolutePath, localFileSystem, shouldSyncResolve = true)
    if (file == null) {
      step.setResponse(Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return
    }

    // Directories are rejected with the same not-found status as a missing file.
    if (file.isDirectory) {
      step.setResponse(
        Response.error(
          "path is a directory; this tool only works on files",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND
        )
      )
      return
    }

    val project = context.project

    // Clearing the outline state before the permission check means a denied request leaves an
    // empty outline and zero lines on the payload.
    step.updatePayload(
      (step.payload as ReadFileOutlinePayload)
        .withState(outputWorkspaceItem = null, outlineItems = emptyList(), totalLines = 0)
    )
    val request =
      FilePermissionRequest.request(
        context = PermissionChecker.Context(context.project, context.permissionChecker),
        path = args.absolutePath,
        file = file,
        operation = FilePermission.FileOperation.READ,
      )
    // When permission is not approved, the method returns before registering the read or loading
    // the file.
    if (!context.isPermissionApproved(step, request)) {
      return
    }

    context.fileInteractionReporter.registerInteraction(
      file,
      FileInteractionListener.InteractionType.READ,
    )

    // A null result is stored as is on the payload.
    val workspaceItem: ToolFileInfo? = ToolFileInfoFactory.fromVirtualFile(file, project)

    step.updatePayload(
      (step.payload as ReadFileOutlinePayload).withState(
        outputWorkspaceItem = workspaceItem,
        outlineItems = emptyList(),
        totalLines = 0,
      )
    )

    // A null document ends the call with an error response.
    val document = readAction {
      FileDocumentManager.getInstance().getDocument(file)
    } ?: run {
      step.setResponse(
        Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      )
      return
    }

    // reload the file from disk if necessary.
    val isUnsavedChanges = readAction {
      FileDocumentManager.getInstance().isDocumentUnsaved(document)
    }
    // Reloading only when there are no unsaved edits keeps changes made in the editor.
    // invokeAndWaitIfNeeded runs the reload on the event dispatch thread and waits for it to
    // finish.
    if (!isUnsavedChanges) {
      invokeAndWaitIfNeeded { FileDocumentManager.getInstance().reloadFromDisk(document) }
    }

    // All PSI and document reads share one read action, so the outline, line count and checksum
    // come from the same state.
    val response =  readAction {
      val psiFile = PsiManager.getInstance(project).findFile(file)
      if (psiFile == null) {
        return@readAction Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      }

      val outlineItems = StructureItem.getStructureItems(psiFile)
      val totalOutlineItems = outlineItems.size
      val totalLines = document.lineCount

      // Apply pagination to the outline items
      val paginatedItems = outlineItems
        .asSequence()
        .drop(args.itemOffset)
        .take(100)
        .toList()

      // The payload holds only the current page of items, while the text reports the totals.
      step.updatePayload(
        (step.payload as ReadFileOutlinePayload).withState(
          outputWorkspaceItem = workspaceItem,
          outlineItems = paginatedItems,
          totalLines = totalLines
        )
      )

      val result = StringBuilder()
      result.append("Total lines: $totalLines\n")
      result.append("Total outline items: $totalOutlineItems\n")

      // Record the checksum of the document content for this path
      val fileContent = document.text
      // The checksum covers the full document text, which can include unsaved edits.
      context.documentTracker.setChecksum(
        args.absolutePath,
        AgentDocumentTracker.calculateChecksum(fileContent)
      )

      result.append("\nOutline items (offset ${args.itemOffset}):\n")
      paginatedItems.forEach { item ->
        result.append("- ${item.path}")
        item.lineRange?.let { (startLine, endLine) ->
          result.append(" (Lines $startLine-$endLine)\n")
        } ?: run {
          result.append("\n")
        }
      }
      // Add a message about remaining items if needed
      if (args.itemOffset + 100 < totalOutlineItems) {
        // For example, with 250 items and offset 100, 200 is below 250, so this prints "... and 50
        // more items". At offset 200, 300 is not below 250, so nothing is added.
        result.append("\n... and ${totalOutlineItems - (args.itemOffset + 100)} more items.")
      }
      return@readAction Response.success(result.toString())
    }
    // Either the success text or the missing-PSI error from the read action becomes the step's
    // response.
    step.setResponse(response)
  }

}
