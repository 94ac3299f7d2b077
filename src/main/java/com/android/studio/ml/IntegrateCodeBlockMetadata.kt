package com.android.studio.ml

import kotlinx.coroutines.flow.MutableStateFlow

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
  ) {
    /** Whether the change was applied (true) or rolled back (false); null before either. */
    val isAccepted: MutableStateFlow<Boolean?> = MutableStateFlow(null)
  }
}
