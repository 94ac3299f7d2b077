package com.google.studiobot.ui.api

/** A tool call of the timeline, by trajectory and step. */
data class ToolCallKey(val trajectoryId: String, val stepId: String)

/** How a tool call's card is drawn: by a presenter's state, or by a renderer of its payload. */
sealed interface ResolvedToolRenderer {
  data class Presenter(val presenter: ToolPayloadPresenter) : ResolvedToolRenderer

  data class Legacy(val renderer: ToolPayloadRenderer<*, *>, val controller: PayloadController) : ResolvedToolRenderer
}

/** The presenters and renderers of the visible tool calls. */
interface ToolPresenterStore {
  fun get(key: ToolCallKey): ResolvedToolRenderer?
}
