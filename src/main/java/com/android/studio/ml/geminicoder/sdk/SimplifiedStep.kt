/*
 * Reduces a language-server Step to four plain values: its type and status names without their
 * enum prefixes, and one text chosen by the step's kind.
 */
package com.android.studio.ml.geminicoder.sdk

import com.google.geminicoder.Step

/** A step of a conversation in short: its place, type, status and main text. */
data class SimplifiedStep(val index: Int, val type: String, val status: String, val text: String) {
  companion object {
    /**
     * removePrefix leaves a name unchanged when it lacks the prefix.
     */
    fun from(index: Int, step: Step): SimplifiedStep =
      SimplifiedStep(
        index,
        step.type.name.removePrefix("CORTEX_STEP_TYPE_"),
        step.status.name.removePrefix("CORTEX_STEP_STATUS_"),
        when (step.stepCase) {
          // Each input item's text goes on its own line.
          Step.StepCase.USER_INPUT -> step.userInput.items.joinToString("\n") { it.text }
          Step.StepCase.PLANNER_RESPONSE -> step.plannerResponse.response
          Step.StepCase.VIEW_FILE -> step.viewFile.absolutePath
          Step.StepCase.FINISH -> step.finish.outputString
          // A step with no case set gives empty text.
          Step.StepCase.STEP_NOT_SET -> ""
        },
      )
  }
}
