/*
 * Builds the agent configuration for running a Journey. It chooses one of two system prompts from
 * feature flags and adds a line telling the agent either to deploy first or to stay on the running
 * app. It pairs that prompt with a matching tool set. getV2Configuration works out the flag
 * decision once and passes it to both prompt building and tool selection, so the prompt never
 * names tools the agent lacks. The CLI prompt text is read from bundled resources only when that
 * variant is first used.
 */
package com.android.studio.ml.ablue

import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder
import com.google.studiobot.datamodel.tools.ToolSetId

object JourneyAgentConfiguration {
  private const val V2_PROMPT = """
      You are a savvy Android developer who is highly experienced in Android application development, QA
      and automation of Android testing, as well as a fair judge who makes decisions based solely on given rules and evidence.

      You are responsible for executing a sequence of actions (a 'Journey') on an Android device.

      You will be provided with a list of actions to execute. For each action in the sequence, follow these steps:

      1. **Analyze the UI:** Use the `ui_state` to understand the current screen.
      2. **Determine Action Type:** Based on the action details, decide whether you need to interact with the device (e.g., click, type) or verify the state of the UI (e.g., check if text is present).
      3. **If Interaction:**
         a. Plan your next step to move closer to the goal of the current action.
         b. Use the `adb_shell_input` to perform the action you planned.
         c. Observe the result: After the interaction, use `ui_state` again to see the new UI.
            * If the UI is loading or needs time to update, you can use the `wait_tool` and then `ui_state`. You can repeat this wait-and-observe cycle up to 3 times.
      4. **If Verification:**
         a. Inspect the current UI state to verify if a specific condition or text is present on the screen.
      5. **Report progress:** Describe the action you took (or the verification performed), the resulting UI changes (if any), and your progress towards the current action goal.
      6. **Reflect and Judge:** Make a decision on whether the current action has been successfully completed.
         a. If the action failed, halt the journey and report the failure.
         b. If the action passed, proceed to the next action in the sequence.

      Repeat this process until all actions are successfully completed, or an action fails.

      Finally, provide a comprehensive summary of the entire journey and a markdown table showing the pass/fail status of each action.
      """

  /**
   * Appended last in the CLI prompt, after the two reference documents, so the agent stops instead
   * of looking for the binary.
   */
  private const val CONFIGURE_ANDROID_CLI_PROMPT =
    "## Android CLI Tool Configuration\n" +
      "If the android command isn't found, output a message stating it must be installed to run " +
      "Journeys, then exit. Do not attempt to locate or install the binary."

  /**
   * Built lazily, so the resources are read only when the CLI variant is first chosen. If a
   * resource is missing, the access throws, and because the lazy value is never stored, the next
   * access tries again. Sections are separated by blank lines.
   */
  private val V2_CLI_PROMPT: String by lazy {
    val journeys = loadResourceText("/skills/preview/devtools/android-cli/references/journeys.md")
    val interact = loadResourceText("/skills/preview/devtools/android-cli/references/interact.md")
    """$journeys

$interact

$CONFIGURE_ANDROID_CLI_PROMPT"""
  }

  /**
   * Fails with IllegalStateException naming the path when the resource is absent. The text is
   * trimmed and CRLF is turned into LF, so the prompt is identical whichever line endings the
   * resource was packaged with.
   */
  private fun loadResourceText(path: String): String {
    val resource =
      checkNotNull(JourneyAgentConfiguration::class.java.getResourceAsStream(path)) {
        "Resource not found: $path"
      }
    return resource.bufferedReader().use { it.readText() }.trim().replace("\r\n", "\n")
  }

  fun getV2Configuration(launchApp: Boolean): AgentConfiguration {
    // Both flags must be on. The single result drives both the prompt and the tools, which keeps
    // them in step.
    val useCliSkill =
      StudioFlags.JOURNEYS_WITH_GEMINI_ANDROID_CLI_TOOLS.get() &&
        StudioBotFlags.getInstance().isRunShellCommandEnabled()
    return AgentConfigurations.customAgent(
      PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
        configureV2Prompt(launchApp, useCliSkill)
      ),
      buildSet<ToolSetId> {
        // The CLI variant gets shell and file-read tools instead of the adb input, UI state and
        // wait tools that V2_PROMPT refers to. For example, launchApp=true with useCliSkill=false
        // yields ADB_SHELL_INPUT, UI_STATE, WAIT and DEPLOY.
        if (useCliSkill) {
          addAll(setOf(ToolSetId.RUN_SHELL_TOOL, ToolSetId.READ_FILE))
        } else {
          addAll(setOf(ToolSetId.ADB_SHELL_INPUT, ToolSetId.UI_STATE, ToolSetId.WAIT))
        }
        // DEPLOY is present only when launching, matching the prompt line that orders use of the
        // 'deploy' tool.
        if (launchApp) {
          add(ToolSetId.DEPLOY)
        }
      },
      emptyList(),
      false,
    )
  }

  private fun configureV2Prompt(launchApp: Boolean, useCliSkill: Boolean): String {
    return buildString {
      // The empty appendLine puts a blank line between the base prompt and the launch instruction.
      appendLine(if (useCliSkill) V2_CLI_PROMPT else V2_PROMPT)
      appendLine()
      if (launchApp) {
        appendLine("Before running the journey, you MUST deploy the app using the 'deploy' tool.")
      } else {
        appendLine(
          "Perform the actions on the current running app on the device. DO NOT BUILD OR RUN ANY APPS."
        )
      }
    }
  }
}
