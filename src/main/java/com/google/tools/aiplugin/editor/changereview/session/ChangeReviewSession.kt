package com.google.tools.aiplugin.editor.changereview.session

/** One code review: its state, what identifies it, and the agent that writes its report. */
interface ChangeReviewSession {
  val state: ChangeReviewState
  val metadata: SessionMetadata

  fun launchAgent()

  fun stopAgent()
}
