// Stand-in for the language server protocol's com.exafunction.codeium.cortex.CortexStepStatus enum:
// a step's state (waiting: for the user's answer to its requested interaction).
package com.exafunction.codeium.cortex

import kotlinx.serialization.Serializable

@Serializable
enum class CortexStepStatus {
  CORTEX_STEP_STATUS_UNSPECIFIED,
  CORTEX_STEP_STATUS_RUNNING,
  CORTEX_STEP_STATUS_WAITING,
  CORTEX_STEP_STATUS_DONE,
  CORTEX_STEP_STATUS_CANCELED,
}
