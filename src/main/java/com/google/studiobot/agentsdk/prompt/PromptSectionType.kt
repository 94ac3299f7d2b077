package com.google.studiobot.agentsdk.prompt

/** The sections of a system prompt, in the order they are put together. */
enum class PromptSectionType {
  PERSONA,
  SYSTEM_INSTRUCTIONS,
  DOMAIN_INSTRUCTIONS,
  TOOL_INSTRUCTIONS,
  SKILLS,
  PROJECT_STRUCTURE;

  /** The section's name as a tag, e.g. "tool_instructions". */
  val tagName: String
    get() = name.lowercase()
}

/** Joins the non-blank [sections] in [PromptSectionType] order, separated by blank lines. */
fun buildPrompt(sections: Map<PromptSectionType, String>): String =
  PromptSectionType.entries.mapNotNull { sections[it]?.trim()?.ifBlank { null } }.joinToString("\n\n")
