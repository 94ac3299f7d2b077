// Stand-in for the language server protocol's com.google.geminicoder.Step message: one step of a
// conversation's trajectory (type, status, the interaction it waits for) with its payload, one of
// user input, planner response, file view or finish; its fields are reflected by number and name,
// as protobuf's are, and it has a JSON form.
package com.google.geminicoder

import antigravity.localharness.HarnessMessage
import com.exafunction.codeium.TextOrScopeItem
import com.exafunction.codeium.cortex.CortexStepStatus
import com.exafunction.codeium.cortex.CortexStepType
import com.exafunction.codeium.cortex.FilePermissionInteractionSpec
import com.exafunction.codeium.cortex.RequestedInteraction
import com.google.protobuf.Descriptors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Step(
  val type: CortexStepType = CortexStepType.CORTEX_STEP_TYPE_UNSPECIFIED,
  val status: CortexStepStatus = CortexStepStatus.CORTEX_STEP_STATUS_UNSPECIFIED,
  val requestedInteraction: RequestedInteraction = RequestedInteraction(),
  @SerialName("userInput") private val userInputValue: UserInput? = null,
  @SerialName("plannerResponse") private val plannerResponseValue: PlannerResponse? = null,
  @SerialName("viewFile") private val viewFileValue: ViewFile? = null,
  @SerialName("finish") private val finishValue: Finish? = null,
) : HarnessMessage<Step>() {
  override val serializer get() = serializer()

  val userInput: UserInput get() = userInputValue ?: UserInput()
  val plannerResponse: PlannerResponse get() = plannerResponseValue ?: PlannerResponse()
  val viewFile: ViewFile get() = viewFileValue ?: ViewFile()
  val finish: Finish get() = finishValue ?: Finish()

  enum class StepCase(val number: Int) {
    VIEW_FILE(14),
    USER_INPUT(19),
    PLANNER_RESPONSE(20),
    FINISH(55),
    STEP_NOT_SET(0),
  }

  val stepCase: StepCase
    get() =
      when {
        viewFileValue != null -> StepCase.VIEW_FILE
        userInputValue != null -> StepCase.USER_INPUT
        plannerResponseValue != null -> StepCase.PLANNER_RESPONSE
        finishValue != null -> StepCase.FINISH
        else -> StepCase.STEP_NOT_SET
      }

  override val descriptorForType: Descriptors.Descriptor
    get() =
      Descriptors.Descriptor(
        listOf(
          Descriptors.FieldDescriptor("view_file", 14) { (it as Step).viewFileValue },
          Descriptors.FieldDescriptor("user_input", 19) { (it as Step).userInputValue },
          Descriptors.FieldDescriptor("planner_response", 20) { (it as Step).plannerResponseValue },
          Descriptors.FieldDescriptor("finish", 55) { (it as Step).finishValue },
        )
      )

  @Serializable
  data class UserInput(val items: List<TextOrScopeItem> = emptyList()) : HarnessMessage<UserInput>() {
    override val serializer get() = serializer()
  }

  @Serializable
  data class PlannerResponse(val response: String = "", val thinking: String = "") : HarnessMessage<PlannerResponse>() {
    override val serializer get() = serializer()
  }

  /** A file the agent reads; outside the workspace it first asks for permission. */
  @Serializable
  data class ViewFile(val absolutePath: String = "", val content: String = "", val filePermissionRequest: FilePermissionInteractionSpec? = null) :
    HarnessMessage<ViewFile>() {
    override val serializer get() = serializer()

    override val descriptorForType: Descriptors.Descriptor
      get() = Descriptors.Descriptor(listOf(Descriptors.FieldDescriptor("file_permission_request", 3) { (it as ViewFile).filePermissionRequest }))
  }

  /** The end of a run, with its output (JSON text when the prompt asked for a schema). */
  @Serializable
  data class Finish(val outputString: String = "") : HarnessMessage<Finish>() {
    override val serializer get() = serializer()
  }
}
