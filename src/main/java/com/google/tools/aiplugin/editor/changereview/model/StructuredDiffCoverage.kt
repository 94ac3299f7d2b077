package com.google.tools.aiplugin.editor.changereview.model

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange

/**
 * Manages the usage coverage of file changes and their corresponding diff chunks.
 *
 * This class tracks which diff chunks from a set of file changes have been referenced during the
 * AI's response generation. It can normalize file paths from AI responses and generate a
 * consolidated formatted text representation of all chunks.
 */
class StructuredDiffCoverage(changes: List<FileChange>) {

  /**
   * A map associating a unique file path to its [FileChange] record.
   */
  private val fileChangeMap: MutableMap<String, FileChange> = mutableMapOf<String, FileChange>().also {
      // If two changes share a path string, the later one replaces the earlier entry.
      changes.forEach { change -> it[change.path.toString()] = change }
    }

  fun getFileChangeMap(): Map<String, FileChange> = fileChangeMap
  /**
   * Maps a unique file path to a collection of the change blocks extracted from all the [FileChange]s.
   */
  private val usageMap: Map<String, List<ChunkUsage>> = changes.associate { change ->
    change.path.toString() to change.diffInfo.chunks.map { chunk -> ChunkUsage(chunk) }
  }

  /**
   * Retrieves the recorded usage details and raw hunks of a specified change block.
   *
   * @param filePath The file path.
   * @return A list of [ChunkUsage] models for the file, or `null` if the file does not exist.
   */
  fun getChunks(filePath: String): List<ChunkUsage>? {
    // Lookup is by exact key; resolvePath maps other spellings of a path to a key.
    return usageMap[filePath]
  }

  /**
   * Retrieves a single diff chunk of a file.
   *
   * @param filePath The file where the chunk is located.
   * @param index Index of the chunk.
   * @return The chunk, or `null` if the file or the index is unknown.
   */
  fun getChunk(filePath: String, index: Int): DiffChunk? {
    return getChunks(filePath)?.getOrNull(index)?.chunk
  }

  /**
   * Marks a chunk as used by the LLM inside the new content of a file.
   *
   * @param filePath Path of the changed file the chunk is included in.
   * @param index Index of the chunk.
   * @return Result message ("Success: ..." or "Error: ...").
   */
  fun markUsed(filePath: String, index: Int): String {
    val chunks = usageMap[filePath]
    if (chunks == null) {
      return "Error: No chunks for file: $filePath"
    }
    if (index < 0 || index >= chunks.size) {
      // For a file with no chunks, this reads "Valid range: 0 to -1".
      return "Error: Index out of bounds for file $filePath. Valid range: 0 to ${chunks.size - 1}"
    }

    val chunkUsage = chunks[index]
    val count = chunkUsage.usageCount + 1
    val message =
      "Success: Chunk $index in file $filePath was inserted into the data structure" +
        if (chunkUsage.usageCount > 0) " (it has also already been used ${chunkUsage.usageCount} times)." else "."

    chunkUsage.usageCount = count
    return message
  }

  /**
   * Resolves a possibly differently formatted file path to one of the tracked file paths.
   *
   * @param filePath Path of the changed file as given by the caller.
   * @return The matching tracked path, or `null` if none matches.
   */
  internal fun resolvePath(filePath: String): String? {
    if (filePath.isBlank()) return null
    // An exact key match skips normalization. Otherwise separators are unified and a suffix match
    // on whole path segments is tried.
    if (usageMap.containsKey(filePath)) return filePath

    val normalizedInput = filePath.replace('\\', '/')
    // When several tracked paths share the suffix, the first key in map iteration order wins.
    for (originalPath in usageMap.keys) {
      val normalizedKey = originalPath.replace('\\', '/')
      // Check if one is the suffix of the other
      if (normalizedKey.endsWith(normalizedInput) &&
        (normalizedKey.length == normalizedInput.length ||
          normalizedKey[normalizedKey.length - normalizedInput.length - 1] == '/')
      ) {
        return originalPath
      }
      // This is the reverse case: the caller's path is longer, such as an absolute path ending in
      // a tracked relative key.
      if (normalizedInput.endsWith(normalizedKey) &&
        (normalizedInput.length == normalizedKey.length ||
          normalizedInput[normalizedInput.length - normalizedKey.length - 1] == '/')
      ) {
        return originalPath
      }
    }
    return null
  }

  /**
   * A data class tracking the raw diff chunk and its usage count in the AI response.
   *
   * @property chunk The raw diff chunk.
   * @property usageCount The number of times this chunk has been successfully inserted into the AI's generated code blocks.
   */
  data class ChunkUsage(
    val chunk: DiffChunk,
    var usageCount: Int = 0,
  )

  /**
   * Renders all tracked chunks into a single consolidated multiline text representation.
   *
   * Every chunk is prefixed with its file path, its index within the file and its usage status,
   * followed by the chunk in a diff code block.
   *
   * @return A formatted string representation of all diff chunks in the manager.
   */
  fun listChunks(): String = buildString {
    usageMap.forEach { (path, chunks) ->
      chunks.forEachIndexed {index, chunkUsage ->
        appendLine("File: ${path}")
        val status = if (chunkUsage.usageCount > 0) "USED (${chunkUsage.usageCount} times)" else "UNUSED"
        appendLine("Chunk $index [$status]:")
        appendLine("```diff")
        append(chunkUsage.chunk.toString())
        // The leading newline keeps the closing fence on its own line even when the chunk text has
        // no trailing newline.
        appendLine("\n```")
        appendLine()
      }
    }
  }
}
