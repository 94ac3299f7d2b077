// Stands in for the Android plug-in's device tools of the agent (adb_shell_input, ui_state,
// wait_tool, deploy), working on the stand-in device; registered on the agent SDK's tools-provider
// extension point.
package standin.device

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolSet
import com.google.studiobot.agentsdk.tools.ToolsProvider
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable

class StandInDeviceToolsProvider : ToolsProvider {
  override fun getToolSets(project: Project): List<ToolSet> =
    listOf(
      set(ToolSetId.ADB_SHELL_INPUT, AdbShellInputTool()),
      set(ToolSetId.UI_STATE, UiStateTool()),
      set(ToolSetId.WAIT, WaitTool()),
      set(ToolSetId.DEPLOY, DeployTool()),
    )

  private fun set(id: ToolSetId, tool: Tool<*>): ToolSet =
    object : ToolSet {
      override val id = id

      override fun getTools(project: Project?) = listOf(tool)
    }
}

private fun handler(block: suspend () -> Response): ToolHandler =
  object : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
      step.response = block()
    }
  }

@ToolDescription("Sends an input event to the device with `adb shell input` (tap X Y, text TEXT, keyevent KEY, swipe ...).")
class AdbShellInputTool : Tool<AdbShellInputTool.Args> {
  @Serializable data class Args(@ToolArgument("The arguments of `adb shell input`, such as \"tap 100 200\".") val command: String)

  override val name = "adb_shell_input"

  override fun createHandler(context: ToolContext, args: Args) =
    handler {
      StandInDevice.send("input ${args.command}")
      Response.success("Sent: input ${args.command}")
    }
}

@ToolDescription("Returns the current UI state (view hierarchy) of the device's screen.")
class UiStateTool : Tool<UiStateTool.Args> {
  @Serializable class Args

  override val name = "ui_state"

  override fun createHandler(context: ToolContext, args: Args) = handler { Response.success(StandInDevice.uiState()) }
}

@ToolDescription("Waits for the device's UI to settle.")
class WaitTool : Tool<WaitTool.Args> {
  @Serializable data class Args(@ToolArgument("Seconds to wait (at most 5).") val seconds: Int = 1)

  override val name = "wait_tool"

  override fun createHandler(context: ToolContext, args: Args) =
    handler {
      StandInDevice.send("wait ${args.seconds}")
      // Waits only 10 ms per requested second, at most 50 ms (3 gives 30 ms), though the reply
      // reports the seconds asked for.
      delay(args.seconds.coerceIn(0, 5) * 10L)
      Response.success("Waited ${args.seconds} s")
    }
}

@ToolDescription("Builds the app of the project and installs and starts it on the device.")
class DeployTool : Tool<DeployTool.Args> {
  @Serializable class Args

  override val name = "deploy"

  override fun createHandler(context: ToolContext, args: Args) =
    handler {
      // Unlike the tool's description above, nothing is built, installed or started: the deploy is
      // only recorded, and the reply is always a success.
      StandInDevice.send("deploy ${context.project.name}")
      Response.success("Deployed ${context.project.name} to the device")
    }
}
