package com.android.studio.ml.bot.parse

/** What a code block in an answer offers to do with its code. */
enum class CodeBlockAction {
  APPLY_CHANGES,
  ACCEPT_CHANGES,
  INSERT_AT_CURSOR,
  NEW_FILE,
  SCRATCH_FILE,
  ADD_DEPENDENCIES,
  INSERT_MANIFEST,
  INSERT_RESOURCES,
  MERGE_SUGGESTION,
  MERGE_SUGGESTION_DOCS_ONLY,
}
