package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolCallPayload

/** A payload of a Material symbol search: its status, and where the user's pick goes while they choose. */
interface MaterialIconSearchPayload<A> : ToolCallPayload<A> {
  val status: MaterialIconSearchStatus

  val onChoiceSelected: ((String) -> Unit)?

  /** The variant of the symbols shown (as in a symbol's download path), such as "wght400grad0opsz24". */
  val varString: String
    get() = "wght400grad0opsz24"
}
