package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.vfs.VirtualFile

/** A file change a transform proposes. */
sealed class ModifiedFile {
  /** The file's text after the change (none for a deleted file). */
  open val newContent: String? get() = null

  data class EditedFile(val virtualFile: VirtualFile, override val newContent: String, val citations: List<Citation> = emptyList()) :
    ModifiedFile()

  data class NewFile(val path: String, override val newContent: String) : ModifiedFile()

  data class DeletedFile(val virtualFile: VirtualFile) : ModifiedFile()
}
