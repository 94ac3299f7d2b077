package com.google.aiplugin.agents.tools

/** Describes a [com.google.aiplugin.agents.Tool] to the model. */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)
