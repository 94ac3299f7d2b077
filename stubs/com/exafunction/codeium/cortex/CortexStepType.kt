// Stand-in for the language server protocol's com.exafunction.codeium.cortex.CortexStepType enum:
// what a step of a conversation is.
package com.exafunction.codeium.cortex

import kotlinx.serialization.Serializable

@Serializable
enum class CortexStepType {
  CORTEX_STEP_TYPE_UNSPECIFIED,
  CORTEX_STEP_TYPE_USER_INPUT,
  CORTEX_STEP_TYPE_PLANNER_RESPONSE,
  CORTEX_STEP_TYPE_VIEW_FILE,
  CORTEX_STEP_TYPE_FINISH,
}
