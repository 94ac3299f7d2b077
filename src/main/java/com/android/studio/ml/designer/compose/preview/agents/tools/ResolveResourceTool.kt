/*
 * Provides an agent tool that resolves Android resource references against a context file and
 * returns the results as JSON. Each call gets a fresh Handler, which publishes display text, finds
 * the context file, passes every reference to AndroidResourceResolver and stores a success or
 * error Response on the step. One shared Json instance in the companion encodes the results.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.vfs.VfsUtil

import java.io.File

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@ToolDescription(
  summary = "Resolves Android resource references (@color/..., ?attr/...) to values.",
  description = "Looks up variations of a resource or theme attribute across configurations.",
  examples = [],
)
class ResolveResourceTool : Tool<ResolveResourceArgs> {
  override val name: String = "resolve_resource"

  override val serializationId = "SimplePayload_ResolveResourceTool_v1"

  override fun getPayloadSerializer() = SimplePayload.serializer(ResolveResourceArgs.serializer())

  override fun createHandler(
    context: ToolContext,
    args: ResolveResourceArgs,
  ): ToolHandler {
    // The handler keeps this call's context and arguments.
    return Handler(context, args)
  }

  private class Handler(
    private val context: ToolContext,
    private val args: ResolveResourceArgs,
  ) : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // For example, references "@color/primary" and "?attr/colorSurface" become "@color/primary,
      // ?attr/colorSurface" in both display texts.
      val referencesText = args.references.joinToString(", ")
      // The payload is set before any lookup, so the step shows its text even when the file lookup
      // fails.
      step.updatePayload(
        SimplePayload(
          args = args,
          runningDisplayText = "Resolving resources: $referencesText",
          completedDisplayText = "Resolved resources: $referencesText",
        )
      )

      // With true, VfsUtil refreshes the virtual file system if needed; if the file still isn't
      // found, no reference is resolved.
      val contextFile =
        VfsUtil.findFileByIoFile(File(args.contextFile), true)
          ?: run {
            step.response =
              Response.error(
                "Context file not found: ${args.contextFile}",
                ToolExecutionStatus.ERROR_OCCURRED,
              )
            // This returns from run, not just from the lambda.
            return
          }

      // Each reference is resolved on its own; failures are reported per reference.
      val results =
        args.references.map { refStr ->
          val result = AndroidResourceResolver.resolve(context.project, contextFile, refStr)
          // Each ResolvedReference carries either resolved values or an error message.
          when (result) {
            is ResolveResult.Success ->
              ResolvedReference(reference = refStr, values = result.resolvedValues)
            is ResolveResult.Error ->
              ResolvedReference(reference = refStr, error = result.message)
          }
        }

      // The response is a success even if every reference failed; the failures sit inside the
      // JSON.
      step.response =
        Response.success(
          jsonSerializer.encodeToString(ResolveResourceResponse(results))
        )
    }
  }

  companion object {
    /**
     * Fields left at their default or null are omitted.
     */
    private val jsonSerializer = Json {
      prettyPrint = true
      encodeDefaults = false
      explicitNulls = false
    }
  }
}
