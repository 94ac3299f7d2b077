/*
 * Implements an agent tool that takes a layout XML path, asks AndroidResourceLocator for the
 * related manifest and resource files, and returns them as a JSON string. The framework calls
 * createHandler with the parsed arguments, and the Handler's run does the work. It first publishes
 * a display payload, then calls the locator and turns its Error or Success result into the step's
 * response. getPayloadSerializer and serializationId describe how that payload is stored.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.AndroidResourceLocator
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
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement

@ToolDescription(
  summary =
    "Finds the exact absolute file paths for the AndroidManifest.xml, build.gradle, and all resource files for a given layout XML file.",
  description =
    "Finds the exact absolute file paths for the AndroidManifest.xml, build.gradle, and all resource files (themes, colors, fonts, drawables, strings, etc.) for a given layout XML file. ALWAYS use this tool first when you need to find project configuration files or ANY resource files. It handles complex Android setups like AAR dependencies and flavor variants automatically. Do NOT use search or list directory tools to find resources before trying this.",
  instructions =
    "Pass the absolute path to the layout XML file you are converting. Parse the returned JSON to find the absolute paths to manifests, build.gradle, themes.xml, and other resources. Only follow paths provided in the 'themes' list when inspecting styles.",
  examples =
    [
      "locate_android_resources(layoutXmlPath = \"/path/to/app/src/main/res/layout/my_layout.xml\")"
    ],
)
@ToolResult(
  description =
    "A JSON object containing paths to manifests, build.gradle, themes.xml, and other resources."
)
class LocateAndroidResourcesTool() : Tool<LocateAndroidResourcesToolArgs> {

  override val name = "locate_android_resources"

  /**
   * Holds one call's context and arguments; each branch of run sets exactly one response on the
   * step.
   */
  private class Handler(
    private val context: ToolContext,
    private val args: LocateAndroidResourcesToolArgs,
  ) : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      // Only the file name goes into the display texts, e.g. my_layout.xml from
      // /app/src/main/res/layout/my_layout.xml; the full path stays in args.
      val name = File(args.layoutXmlPath).name
      step.updatePayload(
        SimplePayload(
          args = args,
          runningDisplayText = "Locating resources for $name",
          completedDisplayText = "Located resources for $name",
        )
      )

      val project = context.project
      val layoutXmlPath = args.layoutXmlPath

      // On Error, the locator's message is passed through unchanged with status ERROR_OCCURRED.
      when (val result = AndroidResourceLocator.locate(project, layoutXmlPath)) {
        is AndroidResourceLocator.LocatorResult.Error -> {
          step.setResponse(
            Response.error(
              message = result.message,
              status = ToolExecutionStatus.ERROR_OCCURRED,
            )
          )
        }
        is AndroidResourceLocator.LocatorResult.Success -> {
          // The object holds a manifestFiles array of path strings plus one key per resource type,
          // each mapping to an array of its ResourceItemData serialized to JSON; e.g. resources
          // with "colors" -> [a, b] yields {"manifestFiles":[...],"colors":[{...},{...}]}.
          val jsonOutput = buildJsonObject {
            put("manifestFiles", JsonArray(result.manifestFiles.map { JsonPrimitive(it) }))
            result.resources.forEach { (type, items) ->
              put(
                type,
                JsonArray(items.map { Json.encodeToJsonElement<ResourceItemData>(it) }),
              )
            }
          }

          // The response is the JSON text itself, which the tool instructions tell the model to
          // parse.
          step.setResponse(Response.success(jsonOutput.toString()))
        }
      }
    }
  }

  override fun createHandler(context: ToolContext, args: LocateAndroidResourcesToolArgs): ToolHandler =
    Handler(context, args)

  override fun getPayloadSerializer() =
    SimplePayload.serializer(LocateAndroidResourcesToolArgs.serializer())

  /**
   * A fixed identifier with a v1 suffix, returned by a getter on each access.
   */
  override val serializationId: String
    get() = "SimplePayload_LocateAndroidResourcesTool_v1"
}
