package com.google.aiplugin.agents.planning.editor

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Tells the agent's markdown artifacts (its plan files) from other files, by file name. */
object MarkdownArtifactFileExtension {
  fun matches(file: VirtualFile): Boolean = matches(file.name)

  fun matches(path: Path): Boolean = matches(path.fileName?.toString().orEmpty())

  private fun matches(name: String): Boolean = Artifact.entries.any { it.fileName == name }
}
