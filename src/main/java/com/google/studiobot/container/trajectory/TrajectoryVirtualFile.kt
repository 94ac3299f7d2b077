/*
 * Gives each conversation a single file, kept in a concurrent map, so repeated opens of one
 * conversation get the same instance. Its path is "/" plus the conversation id, and the file
 * system maps any path back by removing that slash.
 */
package com.google.studiobot.container.trajectory

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.testFramework.LightVirtualFile
import java.util.concurrent.ConcurrentHashMap

/** The file of a conversation's editor tab, in the "trajectory" file system; one per conversation. */
class TrajectoryVirtualFile private constructor(val conversationId: String) : LightVirtualFile("Agent") {
  override val path: String get() = "/$conversationId"
  override val fileSystem: VirtualFileSystem get() = TrajectoryFileSystem
  override val isWritable: Boolean get() = false

  companion object {
    /**
     * Entries are only added, never removed.
     */
    private val files = ConcurrentHashMap<String, TrajectoryVirtualFile>()

    fun forConversation(conversationId: String): TrajectoryVirtualFile = files.getOrPut(conversationId) { TrajectoryVirtualFile(conversationId) }
  }
}

object TrajectoryFileSystem : VirtualFileSystem() {
  override val protocol: String get() = "trajectory"

  /**
   * Every path yields a file: "/abc" finds or creates the file of conversation "abc".
   */
  override fun findFileByPath(path: String): VirtualFile? = TrajectoryVirtualFile.forConversation(path.removePrefix("/"))
}
