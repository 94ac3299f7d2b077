package com.google.studiobot.datamodel.tools

/** A named group of agent tools, as an agent configuration lists them. */
enum class ToolSetId {
  READ_FILE,
  WRITE_FILE,
  REPLACE_TEXT,
  GREP,
  FIND_FILES,
  FIND_DECLARATION,
  FIND_USAGE,
  CODE_SEARCH,
  RUN_SHELL_TOOL,
  WEB_SEARCH,
  REVIEW_CHANGES,
  RUN_JOURNEY,
  ADB_SHELL_INPUT,
  UI_STATE,
  WAIT,
  DEPLOY,
  FIND_MATERIAL_SYMBOLS,
  DOWNLOAD_MATERIAL_SYMBOL;

  companion object {
    /** The tool sets of the default agent. */
    val defaultAgentToolList: Set<ToolSetId> =
      setOf(READ_FILE, WRITE_FILE, REPLACE_TEXT, GREP, FIND_FILES, FIND_DECLARATION, FIND_USAGE, CODE_SEARCH, RUN_SHELL_TOOL, WEB_SEARCH)
  }
}
