package com.google.aiplugin.agents

/** What a tool call recorded besides its response: the diff of a file edit, checksums of files read. */
data class ToolCallMetadata(
  val fileEditDiff: String? = null,
  val fileChecksums: Map<String, Long> = emptyMap(),
)
