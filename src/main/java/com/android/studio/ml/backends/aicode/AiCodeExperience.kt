package com.android.studio.ml.backends.aicode

/** The product surface a code-assist request is for, by the server's [id] for it. */
data class AiCodeExperience(val id: String) {
  companion object {
    val CHAT = AiCodeExperience("ide_chat")
  }
}
