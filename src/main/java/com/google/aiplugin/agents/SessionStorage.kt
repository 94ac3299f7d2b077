package com.google.aiplugin.agents

import java.nio.file.Path

/** A folder where an agent session keeps files, e.g. long tool outputs. */
interface SessionStorage {
  val root: Path

  /** The folder for the files of the tool [toolName]; it exists once this returns. */
  fun getToolStorage(toolName: String): Path
}
