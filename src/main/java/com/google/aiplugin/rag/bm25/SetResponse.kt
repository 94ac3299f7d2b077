package com.google.aiplugin.rag.bm25

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response

/** Sets the step's response (the handlers here call it as a function). */
internal fun MutableToolCallStep.setResponse(response: Response) {
  this.response = response
}
