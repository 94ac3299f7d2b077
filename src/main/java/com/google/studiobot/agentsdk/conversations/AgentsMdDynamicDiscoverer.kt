/*
 * Collects the instruction files reported for touched files and hands each path out once as a
 * context step. File interactions fill a pending map, and the post-iteration hook drains it. A
 * file reported while an iteration runs therefore shows up in the next post-iteration batch.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.TrajectoryUpdater
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.trajectory.BasicContextStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.Step
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

/**
 * Finds the AGENTS.md files that apply to the files the agent touches and adds each one once to
 * the trajectory as context, after the iteration that touched it.
 */
class AgentsMdDynamicDiscoverer(
  private val project: Project,
  private val providers: List<AgentsMdFileProvider>,
  private val trajectory: MutableTrajectory,
) : TrajectoryUpdater, FileInteractionListener {
  /**
   * Every path ever queued. add returns false on a repeat, so a file is queued at most once for
   * the life of this discoverer, even if it is read again later.
   */
  private val known = ConcurrentHashMap.newKeySet<String>()
  /**
   * Keyed by path and written by interactions that may run at the same time; only
   * getPostIterationSteps empties it.
   */
  private val pending = ConcurrentHashMap<String, VirtualFile>()

  override suspend fun onFileInteraction(file: VirtualFile, type: FileInteractionListener.InteractionType) {
    providers.flatMap { it.getAgentsMdFiles(project, file) }.forEach { mdFile ->
      if (known.add(mdFile.path)) pending[mdFile.path] = mdFile
    }
  }

  override suspend fun getPostIterationSteps(idGenerator: () -> String): List<Step> {
    val files = pending.values.toList()
    // Removes only the entries in the snapshot, so files added while this runs stay pending for
    // the next call.
    files.forEach { pending.remove(it.path) }
    return files.mapNotNull { file ->
      val text = runCatching { readAction { VfsUtilCore.loadText(file) } }.getOrNull() ?: return@mapNotNull null
      BasicContextStepImpl(idGenerator(), "Instructions from ${file.path}:\n$text")
    }
  }
}
