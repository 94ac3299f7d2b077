package com.google.tools.intellij.aiplugin.transform

import com.android.studio.ml.transform.TransformSlashCommand

/** A custom slash command of the prompt library: its name and the prompt it puts in the transform prompt. */
class PromptTemplateTransformSlashCommand(prompt: Map.Entry<String, String>) : TransformSlashCommand {
  override val name: String = prompt.key.removePrefix("/")
  override val description: String = prompt.value.lineSequence().firstOrNull().orEmpty()
  override val inputTextWhenSelected: String = prompt.value
}
