/*
 * Keeps a session's files under the IDE system folder, in a subfolder per project location hash
 * and session id, with one folder per tool.
 */
package com.google.aiplugin.agents

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** The storage of session [sessionId]: `<system>/agent-sessions/<project>/<session>`. */
class DefaultSessionStorage(override val root: Path) : SessionStorage {
  constructor(
    project: Project,
    sessionId: String,
  ) : this(PathManager.getSystemDir().resolve("agent-sessions").resolve(project.locationHash).resolve(sessionId))

  /**
   * Creates the folder when needed, so the returned path exists.
   */
  override fun getToolStorage(toolName: String): Path =
    root.resolve(toolName).also { Files.createDirectories(it) }
}
