// Stand-in for the language server protocol's com.exafunction.codeium.cortex.CascadeRunStatus enum:
// whether a conversation's run is going on or idle.
package com.exafunction.codeium.cortex

import kotlinx.serialization.Serializable

@Serializable
enum class CascadeRunStatus {
  CASCADE_RUN_STATUS_UNSPECIFIED,
  CASCADE_RUN_STATUS_IDLE,
  CASCADE_RUN_STATUS_RUNNING,
}
