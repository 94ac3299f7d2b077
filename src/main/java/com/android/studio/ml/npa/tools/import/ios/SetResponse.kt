package com.android.studio.ml.npa.tools.`import`.ios

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response

/** Sets the step's response (the tools of this package call it so). */
internal fun MutableToolCallStep.setResponse(response: Response) {
  this.response = response
}
