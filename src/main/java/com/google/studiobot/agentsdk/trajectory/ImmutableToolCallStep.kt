package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.tools.Response

/**
 * A tool call step that is already finished when it is made, e.g. one refused before it ran.
 * [silent] steps are not shown in the timeline, and [silentResult] ones do not show their result.
 */
class ImmutableToolCallStep(
  id: String,
  name: String,
  args: Map<String, Any?>,
  response: Response,
  status: StepStatus,
  val silent: Boolean = false,
  val silentResult: Boolean = false,
) : ToolCallStep by ToolCallStepImpl(id, name, args.mapValues { argToString(it.value) }, status, response)
