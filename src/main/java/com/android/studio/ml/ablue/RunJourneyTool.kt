/*
 * Exposes a journey runner as an agent tool named run_journey: the caller supplies ordered
 * natural-language actions, a file path and a reinstall flag as Args. createHandler wraps those
 * Args in a Handler, whose run builds a bulleted command, derives timeline labels from the file
 * name, and delegates to runAgent with the V2 journey configuration chosen by launchApp. Payloads
 * are produced as LiveSubAgentPayload during the run and serialized through the immutable
 * sub-agent payload serializer.
 */
package com.android.studio.ml.ablue

import com.google.studiobot.agentsdk.impl.tools.AbstractSubAgentToolHandler
import com.google.studiobot.agentsdk.impl.tools.ImmutableSubAgentPayload
import com.google.studiobot.agentsdk.impl.tools.LiveSubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.jetbrains.rd.generator.nova.GenerationSpec
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * A tool that runs a sub-agent configured by [JourneyAgentConfiguration] to execute the steps.
 */
@ToolDescription(summary = "Executes a sequence of UI actions and verifications on an Android device.",
  description = "Use this tool to run a 'Journey' test, which consists of a series of natural language steps " + "like clicking buttons, entering text, and verifying UI states on a connected device.")
class RunJourneyTool : Tool<RunJourneyTool.Args> {
  override val name = "run_journey"

  /**
   * Args is serializable so that its generated serializer can parameterize the payload serializer
   * returned by getPayloadSerializer.
   */
  @Serializable
  data class Args(@param:ToolArgument(description = "An ordered list of strings describing the user interactions / UI " + "verifications to be performed. They are typically defined as <action> items within a file " + "ending with the '.journey.xml' suffix.") val actions: List<String>,
                  @param:ToolArgument(description = "The absolute path of the file containing the test/journey definition. " + "Provide empty string if not known.") val absolutePath: String,
                  @param:ToolArgument(description = "A flag indicating whether the app should be re-installed on the device prior to " + "running the Journey") val launchApp: Boolean)

  class Handler(private val context: ToolContext, private val args: Args) : AbstractSubAgentToolHandler() {
    override suspend fun run(step: MutableToolCallStep,
                             trajectory: Trajectory) {
      // Each action becomes a dash bullet, e.g. ["Tap Login", "Verify home"] gives the header line
      // followed by "- Tap Login" and "- Verify home"; an empty list leaves only the header and
      // its trailing newline.
      val agentCommand = "Execute the following actions:\n${args.actions.joinToString("\n") { "- $it" }}"

      // A path such as /x/login.journey.xml yields "Running journey: login.journey.xml"; when
      // nullIfEmpty returns null, the generic text is used instead.
      val launchingText = with(GenerationSpec) { args.absolutePath.nullIfEmpty() }?.let { path -> "Running journey: ${path.substringAfterLast('/')}" } ?: "Running journey"
      val finishedText = with(GenerationSpec) { args.absolutePath.nullIfEmpty() }?.let { path -> "Journey run completed: ${path.substringAfterLast('/')}" } ?: "Journey run completed"

      // The payload producer wraps the value runAgent passes in, together with Args and both
      // timeline labels.
      runAgent(step, context, JourneyAgentConfiguration.getV2Configuration(args.launchApp), agentCommand,
               payloadProducer = { LiveSubAgentPayload(args, it, runningTimelineMessageOverride = launchingText, completedTimelineMessageOverride = finishedText) })
    }
  }

  override fun createHandler(context: ToolContext,
                             args: Args): Handler = Handler(context, args)

  override fun getPayloadSerializer(): KSerializer<out ToolCallPayload<Args>> =
    ImmutableSubAgentPayload.serializer(Args.serializer())

  override val serializationId: String
    get() = "SubAgentPayload_RunJourneyTool_v1"
}
