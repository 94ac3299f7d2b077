package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage

/**
 * Takes what the review tools send for the part of the report being written now; each returns the
 * answer the model gets. A part takes only some kinds of data: the others are refused.
 */
interface StructuredReviewToolReceiver {
  fun receiveText(text: String): String = refuse("generate_review_text")

  fun receiveDiff(coverage: StructuredDiffCoverage, filePath: String, chunkIndex: Int): String = refuse("generate_review_diff")

  fun receiveSuggestion(description: String, fixPrompt: String): String = refuse("generate_review_suggestion")

  fun receiveTheme(title: String, importance: ChangeReviewData.Importance): String = refuse("structured_theme")

  private fun refuse(tool: String) = "Error: `$tool` is not expected in this turn. Use only the tools the turn names."
}
