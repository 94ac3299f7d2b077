package com.android.studio.ml.aida

import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.x.pitchfork.aida.v1.Content
import com.google.x.pitchfork.aida.v1.Part

/** Turns a [Prompt] into the text and the earlier turns of a first-party code generation request. */
object GeneratePromptBuilder {
  /** One prompt text: each message's text on its own paragraph, in order. */
  fun formatCodegenPrompt(prompt: Prompt): String =
    prompt.messages.map { queryString(it) }.filter { it.isNotBlank() }.joinToString("\n\n")

  /** The user and model turns of [prompt] as contents with their roles. */
  fun formatHistoricalContexts(prompt: Prompt): List<Content> =
    prompt.messages.mapNotNull { message ->
      val role =
        when (message) {
          is Prompt.UserMessage -> Content.Role.USER
          is Prompt.ModelMessage -> Content.Role.MODEL
          else -> return@mapNotNull null
        }
      Content.newBuilder().setRole(role).addParts(Part.newBuilder().setText(queryString(message))).build()
    }
}
