package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.UserRequest

/** Asks the user to pick one of the symbols found; the answer is the symbol's name. */
class RunUserRequest : UserRequest<String> {
  override var sendUserRequestResult: (String) -> Unit = {}
}
