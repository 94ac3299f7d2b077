package com.android.studio.ml.templates

/** A prompt as the user has it: its built-in definition (if any), its text and where it is kept. */
data class PromptTemplate(
  val name: String,
  val text: String,
  val scheme: PromptTemplateScheme,
  val promptDefinition: BuiltInPromptsProvider.PromptDefinition? = null,
)
