package com.android.tools.idea.studiobot

/** What a model request is for; sent to the backend as a label. */
enum class UseCase(val id: String) {
  CHAT("chat"),
  AGENT_MODE("agent_mode"),
  CODE_TRANSFORMATION("code_transformation"),
  CODE_GENERATION("code_generation"),
}
