package com.google.studiobot.agentsdk.conversations.planning

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** The folder of the [Artifact] files of one conversation. */
object ArtifactDirectory {
  /** `<system>/artifacts/<project>/<conversation>`. */
  fun getArtifactDirectoryPath(project: Project, conversationId: String): Path =
    PathManager.getSystemDir().resolve("artifacts").resolve(project.locationHash).resolve(conversationId)

  /** The folder, created when missing; null when it cannot be created. */
  fun getOrCreateArtifactDirectory(project: Project, conversationId: String): VirtualFile? {
    val path = getArtifactDirectoryPath(project, conversationId)
    try {
      Files.createDirectories(path)
    } catch (e: IOException) {
      return null
    }
    return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
  }
}
