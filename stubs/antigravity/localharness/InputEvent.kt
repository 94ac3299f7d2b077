// Stand-in for the local agent harness protocol's antigravity.localharness.InputEvent message: what
// the IDE sends the harness, one of its events at a time, with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class InputEvent(
  val complexUserInput: UserInput? = null,
  val toolResponse: ToolResponse? = null,
  val toolConfirmation: ToolConfirmation? = null,
  val haltRequest: Boolean? = null,
) : HarnessMessage<InputEvent>() {
  override val serializer get() = serializer()

  enum class EventCase {
    COMPLEX_USER_INPUT,
    TOOL_RESPONSE,
    TOOL_CONFIRMATION,
    HALT_REQUEST,
    EVENT_NOT_SET,
  }

  val eventCase: EventCase
    get() =
      when {
        complexUserInput != null -> EventCase.COMPLEX_USER_INPUT
        toolResponse != null -> EventCase.TOOL_RESPONSE
        toolConfirmation != null -> EventCase.TOOL_CONFIRMATION
        haltRequest != null -> EventCase.HALT_REQUEST
        else -> EventCase.EVENT_NOT_SET
      }

  class Builder : HarnessBuilder<InputEvent>(InputEvent()) {
    fun setComplexUserInput(value: UserInput) = apply { message = InputEvent(complexUserInput = value) }

    fun setToolResponse(value: ToolResponse) = apply { message = InputEvent(toolResponse = value) }

    fun setToolConfirmation(value: ToolConfirmation) = apply { message = InputEvent(toolConfirmation = value) }

    fun setHaltRequest(value: Boolean) = apply { message = InputEvent(haltRequest = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
