/*
 * Runs one agent analysis step on a file. It maps the requested absolute path to a virtual file
 * and a PSI file, refuses files that the exclusion service and permission checker block, then asks
 * FileCritic for findings down to weak-warning severity. The described findings become the step's
 * response. Each outcome, including a failure, is reported by assigning step.response; only
 * cancellation leaves run as an exception. The payload is set first, so the step records its
 * arguments even when the analysis fails.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.isBlocked
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiManager
import java.util.concurrent.CancellationException

class AnalyzeFileToolHandler(
    val context: ToolContext,
    private val fileSystem: VirtualFileSystem,
    val args: AnalyzeFileToolArgs,
) : ToolHandler {

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    step.updatePayload(AnalyzePayload(args))

    val project = context.project
    try {
      // Both lookups run inside one read action so the PSI lookup happens under the read lock, and
      // the Pair carries both results out of the lambda.
      val (virtualFile, psiFile) =
        readAction {
          val virtualFile = findVirtualFile(args.absolutePath, fileSystem, true)
          val psiFile = virtualFile?.let { PsiManager.getInstance(project).findFile(it) }
          Pair(virtualFile, psiFile)
        }
      if (virtualFile == null) {
        step.response = Response.error("file not found: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
        return
      }
      if (psiFile == null) {
        step.response = Response.error("could not get PSI file", ToolExecutionStatus.ERROR_OCCURRED)
        return
      }

      // Refuse files that the permission checker blocks, reporting why.
      readAction {
          val exclusionStatus =
            AiExcludeService.getInstance(context.project).getExclusionStatus(virtualFile)
          if (exclusionStatus.isBlocked(context.permissionChecker)) {
            // A blocked status that matches none of the branches below yields null, so the
            // analysis goes on for it.
            when (exclusionStatus) {
              AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
                return@readAction Response.error("file not in project or vcs roots", ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT)
              AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
                return@readAction Response.error("file blocked by aiexclude", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
              AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
                return@readAction Response.error("file blocked by gitignore", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE)
              else -> null
            }
          } else null
        }?.let { errorResponse ->
          step.response = errorResponse
          // This return leaves run itself, not only the lambda, because let is inline.
          return
        }

      // Weak warning is the lowest level requested here; the analysis may stop at a higher one,
      // which the check below detects.
      val severity = Warning.Severity.WEAK_WARNING
      val warnings = FileCritic.analyzeFile(project, psiFile.virtualFile, severity)
      // A null result is treated as a timeout of the whole analysis.
      if (warnings == null) {
        step.response = Response.error(
          "Analysis timed out. This can happen for very large or complex files.",
          ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT,
        )
        return
      }
      var message = FileCritic.describe(warnings.warnings, project, psiFile.virtualFile)
      // The analysis stopped before reaching the requested severity level.
      if (warnings.severity != severity) {
        // For example, if only the WARNING level was reached and nothing was found, the response
        // is the weak-warnings prefix followed by "No issues found at this level."
        val prefix =
          when (warnings.severity) {
            Warning.Severity.ERROR -> "Analysis timed out for warnings; only errors are listed below:\n\n"
            Warning.Severity.WARNING -> "Analysis timed out for weak warnings; only errors and warnings are listed below:\n\n"
            else -> ""
          }
        message =
          if (message.isEmpty()) {
            "${prefix}No issues found at this level."
          } else {
            "$prefix$message"
          }
      }
      step.response = Response.success(message)
    } catch (e: CancellationException) {
      // Rethrowing keeps coroutine cancellation from being turned into an error response by the
      // catch-all below.
      throw e
    } catch (t: Throwable) {
      // Logs the full throwable, while the response carries only its message.
      Logger.getInstance(AnalyzeFileToolHandler::class.java).error(t)
      step.response = Response.error("Error analyzing file: ${t.message}", ToolExecutionStatus.ERROR_OCCURRED)
    }
  }
}
