package com.google.tools.aiplugin.editor.changereview.agent

import com.google.studiobot.agentsdk.prompt.PromptSectionOperationBuilder

/** The system prompt of a review's first step: reading the change and its context. */
object AnalysisPrompt {
  val promptProvider =
    PromptSectionOperationBuilder.createSystemInstructionAndRemoveAllOthers(
      """
      You are an expert code reviewer. You are given the diff of a code change, chunk by chunk.
      Analyse what the change does, why, and where it may be wrong: bugs, missed cases, unclear names, missing tests.
      Read the surrounding code with the file and lookup tools where the diff alone does not tell enough.
      Answer with your analysis as plain text.
      """.trimIndent()
    )
}
