// Stand-in for the local agent harness protocol's antigravity.localharness.OutputEvent message:
// what the harness sends the IDE, one of its events at a time, with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutputEvent(
  @SerialName("initializeConversationResponse") private val initResponse: InitializeConversationResponse? = null,
  @SerialName("stepUpdate") private val step: StepUpdate? = null,
  @SerialName("trajectoryStateUpdate") private val trajectoryState: TrajectoryStateUpdate? = null,
  @SerialName("toolCall") private val call: ToolCall? = null,
) : HarnessMessage<OutputEvent>() {
  override val serializer get() = serializer()

  val initializeConversationResponse: InitializeConversationResponse
    get() = initResponse ?: InitializeConversationResponse()

  val stepUpdate: StepUpdate
    get() = step ?: StepUpdate()

  val trajectoryStateUpdate: TrajectoryStateUpdate
    get() = trajectoryState ?: TrajectoryStateUpdate()

  val toolCall: ToolCall
    get() = call ?: ToolCall()

  enum class EventCase {
    INITIALIZE_CONVERSATION_RESPONSE,
    STEP_UPDATE,
    TRAJECTORY_STATE_UPDATE,
    TOOL_CALL,
    EVENT_NOT_SET,
  }

  /**
   * Unlike a generated protobuf message, this stub has no hasX methods for the oneof fields, so
   * eventCase is the only way to tell a sent event from the empty default the getters above
   * return.
   */
  val eventCase: EventCase
    get() =
      when {
        initResponse != null -> EventCase.INITIALIZE_CONVERSATION_RESPONSE
        step != null -> EventCase.STEP_UPDATE
        trajectoryState != null -> EventCase.TRAJECTORY_STATE_UPDATE
        call != null -> EventCase.TOOL_CALL
        else -> EventCase.EVENT_NOT_SET
      }

  /** The harness began (or resumed) the conversation [cascadeId]. */
  @Serializable
  data class InitializeConversationResponse(val cascadeId: String = "")

  class Builder : HarnessBuilder<OutputEvent>(OutputEvent()) {
    fun setInitializeConversationResponse(value: InitializeConversationResponse) = apply { message = OutputEvent(initResponse = value) }

    fun setStepUpdate(value: StepUpdate) = apply { message = OutputEvent(step = value) }

    fun setTrajectoryStateUpdate(value: TrajectoryStateUpdate) = apply { message = OutputEvent(trajectoryState = value) }

    fun setToolCall(value: ToolCall) = apply { message = OutputEvent(call = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
