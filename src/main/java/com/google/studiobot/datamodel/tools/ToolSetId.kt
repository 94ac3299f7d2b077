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
  DOWNLOAD_MATERIAL_SYMBOL,
  RENDER_COMPOSE_PREVIEW,
  LOCATE_ANDROID_RESOURCES,
  RESOLVE_RESOURCE,
  OPEN_FILE,
  EXTRACT_TEST_OUTPUTS,
  VERIFY_BATCH_VISUAL_PARITY,
  MATERIAL_SYMBOL_SEARCH,
  UPDATE_ROADMAP,
  MIGRATE_STRINGS,
  CHECK_TODOS_AND_FIXMES,
  SOURCE_ANALYSIS,
  GENERATE_IMPORT_PLAN,
  GENERATE_IMAGE,
  RUN_TEST_WITH_COVERAGE,
  ASK_USER;

  companion object {
    /**
     * The tool sets of the default agent (the tool window's). It offers the designer's tools too (Compose previews,
     * Android resources, test outputs, visual parity, Material Symbols, the roadmap) and running a test with coverage:
     * no other agent offers them.
     */
    val defaultAgentToolList: Set<ToolSetId> =
      setOf(
        READ_FILE, WRITE_FILE, REPLACE_TEXT, GREP, FIND_FILES, FIND_DECLARATION, FIND_USAGE, CODE_SEARCH, RUN_SHELL_TOOL, WEB_SEARCH, ASK_USER,
        RENDER_COMPOSE_PREVIEW, LOCATE_ANDROID_RESOURCES, RESOLVE_RESOURCE, OPEN_FILE, EXTRACT_TEST_OUTPUTS, VERIFY_BATCH_VISUAL_PARITY,
        MATERIAL_SYMBOL_SEARCH, UPDATE_ROADMAP, RUN_TEST_WITH_COVERAGE,
      )
  }
}
