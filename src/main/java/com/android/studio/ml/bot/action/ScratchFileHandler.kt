/*
 * Writes a code chunk into a new numbered scratch file under the scratches folder of the IDE's
 * config directory, then opens it in an editor. The extension comes from the language the handler
 * was built with, not from the chunk.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Puts code into a new scratch file (kept under the IDE's `scratches` folder) and opens it. */
class ScratchFileHandler private constructor(private val language: MimeType?) {
  suspend fun insertIntoScratchFile(chunk: SmlConversation.CodeChunk, project: Project, parentAction: ChunkAction) {
    val extension = language?.ideLanguage()?.defaultExtension ?: "txt"
    val dir = PathManager.getConfigDir().resolve("scratches")
    val file =
      CodeInsertionUtils.writeAction(project, parentAction) {
        Files.createDirectories(dir)
        // The first free name wins: scratch_1.kt, then scratch_2.kt and so on.
        val path = generateSequence(1) { it + 1 }.map { dir.resolve("scratch_$it.$extension") }.first { Files.notExists(it) }
        Files.writeString(path, chunk.text)
        // Refreshes the file system so the IDE can see the new file; if it still can't be found,
        // nothing is opened.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path.toString())
      } ?: return
    withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).openFile(file, true) }
  }

  companion object {
    /**
     * Each call builds a new handler.
     */
    @JvmStatic fun getInstance(language: MimeType?): ScratchFileHandler = ScratchFileHandler(language)
  }
}
