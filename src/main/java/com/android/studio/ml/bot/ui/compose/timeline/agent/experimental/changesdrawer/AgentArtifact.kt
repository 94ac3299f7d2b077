package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.vfs.VirtualFile

/** A file the agent wrote for the user to review (a plan), as the drawer lists it. */
data class AgentArtifact(val artifact: VirtualFile, val displayName: String) {
  val path: String get() = artifact.path
}
