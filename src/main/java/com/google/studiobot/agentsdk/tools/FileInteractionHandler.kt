package com.google.studiobot.agentsdk.tools

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Told of each file the agent reads or writes. */
interface FileInteractionListener {
  enum class InteractionType {
    READ,
    WRITE,
  }

  suspend fun onFileInteraction(file: VirtualFile, type: InteractionType)
}

/** Where tools report the files they read or write. */
interface FileInteractionReporter {
  fun registerInteraction(file: VirtualFile, type: FileInteractionListener.InteractionType)
}

/** Keeps the files the agent touched and hands each interaction to its listeners. */
interface FileInteractionHandler {
  val visitedFiles: Set<String>
}

class FileInteractionHandlerImpl(
  private val project: Project,
  private val listeners: List<FileInteractionListener>,
  private val scope: CoroutineScope,
) : FileInteractionHandler, FileInteractionReporter {
  private val visited = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  override val visitedFiles: Set<String>
    get() = visited.toSet()

  override fun registerInteraction(file: VirtualFile, type: FileInteractionListener.InteractionType) {
    visited.add(file.path)
    listeners.forEach { listener -> scope.launch { listener.onFileInteraction(file, type) } }
  }
}
