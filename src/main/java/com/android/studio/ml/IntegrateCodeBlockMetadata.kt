package com.android.studio.ml

/** What a backend sent along with a code block so that it can later be integrated into files. */
sealed class IntegrateCodeBlockMetadata {
  data class FileChanges(val fileChanges: List<FileChange>) : IntegrateCodeBlockMetadata()

  data class FileChange(
    val conversationId: String,
    val filePath: String,
    val newText: String,
    val index: Long,
    val isNewFile: Boolean,
    val originalText: String?,
  )
}
