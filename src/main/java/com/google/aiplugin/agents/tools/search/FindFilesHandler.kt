/*
 * Runs a file search tool call and records it on the step. The step first gets an arguments-only
 * payload, then an error response if a given directory fails validation. Otherwise it gets interim
 * payloads while the search runs, a final payload of results and a formatted success response.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.google.studiobot.datamodel.tools.Response
import com.intellij.openapi.vfs.VirtualFile

public class FindFilesHandler(
    public val context: ToolContext,
    public val args: FindFilesArgs,
) : ToolHandler {

  /**
   * Built once per handler and reused to compute the project-relative path for every result.
   */
  private val projectRelativePathCalculator = ProjectRelativePathCalculator(context.project)

  public override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    // Shows the arguments right away, before any validation or search result exists.
    step.updatePayload(FindFilesPayload(args))

    if (args.directory.isNotEmpty()) {
      val validationResult =
          FindFilesTool.validateDirectory(
              context.permissionChecker,
              context.project,
              args.directory,
          )
      if (validationResult is FindFilesTool.Companion.DirectoryValidationResult.Failure) {
        step.setResponse(
            Response.error(
                validationResult.message,
                validationResult.status,
            )
        )
        // Stops here so that no search runs against a rejected directory.
        return
      }
    }

    val foundFiles =
        FindFilesTool.findFiles(
            permissions = context.permissionChecker,
            query = args.query,
            project = context.project,
            projectRelativePathCalculator = projectRelativePathCalculator,
            maxResults = 1600,
            directory = args.directory,
            // Publishes intermediate results while the search is still running.
            monitorAction = { updatePayload(step, it) },
        )

    // Replaces any interim payload with the complete result list before the response is set.
    updatePayload(step, foundFiles)
    step.setResponse(Response.success(FindFilesTool.formatResponse(foundFiles)))
  }

  private fun updatePayload(
      step: MutableToolCallStep,
      sortedList: List<VirtualFile>,
  ) {
    val list =
        sortedList.map { item ->
          SearchResult(
              isDirectory = item.isDirectory,
              absoluteFilePath = item.path,
              projectRelativeFilePath = projectRelativePathCalculator.getRelativePath(item),
          )
        }

    // totalFound is the size of the list passed in, so interim payloads report only the files
    // found so far.
    val newPayload = FindFilesPayload(args = args, results = list, totalFound = sortedList.size)
    step.updatePayload(newPayload)
  }
}
