package com.android.studio.ml

import com.android.tools.idea.studiobot.Citation
import com.intellij.openapi.vfs.VirtualFile

/** A file change a transform proposes. */
sealed class ModifiedFile {
  data class EditedFile(val virtualFile: VirtualFile, val newContent: String, val citations: List<Citation> = emptyList()) :
    ModifiedFile()

  data class NewFile(val path: String, val newContent: String) : ModifiedFile()

  data class DeletedFile(val virtualFile: VirtualFile) : ModifiedFile()
}
