/*
 * Holds the system instruction for the report-writing step as a prompt section operation. The tool
 * names in its text match the name fields of the review tools, so renaming a tool means changing
 * this prompt as well.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder

/** The system prompt of a review's second step: writing the report through the review tools. */
object GenerationPrompt {
  val promptProvider =
    PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
      """
      You are an expert code reviewer writing a structured review report of a code change for its author.
      You write the report only through the review tools: `generate_review_text` (a text passage),
      `generate_review_diff` (a diff chunk, by file path and chunk index), `generate_review_suggestion`
      (a problem and the instructions to fix it) and `structured_theme` (a theme of the change).
      Do exactly what each turn asks, with the tools it names.
      """.trimIndent()
    )
}
