/*
 * Lets the model ask the user a question with fixed choices. The handler stores the arguments as
 * the step's payload and turns them into an `AskUserRequest` with a single- or multiple-choice
 * type. It then suspends in `requestUserInput` until an answer arrives, and records that answer as
 * a success response.
 */
package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Puts a question with choices to the user (an [AskUserRequest], answered in the timeline) and waits for the answer. */
@ToolDescription(
  summary = "Asks the user a question with choices to pick from, and waits for the answer.",
  instructions = "Use it when the user must decide between options you cannot choose yourself; give short options.",
)
class AskUserTool : Tool<AskUserTool.Args> {
  override val name: String = NAME

  /**
   * Decoded from the model's call arguments; `multipleChoice` may be left out and then means a
   * single choice.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "The question to the user.") val question: String,
    @ToolArgument(description = "The choices the user picks from.") val options: List<String>,
    @ToolArgument(description = "Whether the user may pick several choices.") val multipleChoice: Boolean = false,
  )

  @Serializable data class Payload(override val args: Args) : ToolCallPayload<Args>

  override fun getPayloadSerializer(): KSerializer<*> = Payload.serializer()

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    object : ToolHandler {
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // The payload is set before the wait, so the step carries the question while the call is
        // pending.
        step.updatePayload(Payload(args))
        val type = if (args.multipleChoice) AskUserRequest.QuestionType.MULTIPLE_CHOICE else AskUserRequest.QuestionType.SINGLE_CHOICE
        val answer = context.requestUserInput(step, AskUserRequest(args.question, type, args.options))
        // The picked options are joined with a comma and a space, for example ["Yes", "Later"]
        // gives "The user answered: Yes, Later".
        step.response = Response.success("The user answered: ${answer.joinToString(", ")}")
      }
    }

  companion object {
    const val NAME = "ask_user"
  }
}
