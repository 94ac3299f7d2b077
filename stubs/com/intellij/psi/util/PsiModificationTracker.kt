// Stands in for the IDE's PSI com.intellij.psi.util.PsiModificationTracker: a count that changes
// whenever the PSI of the project's files may have changed. The plain PSI is read from the files
// and their open documents, so the count is taken from their paths and modification stamps.
package com.intellij.psi.util

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex

class PsiModificationTracker private constructor(private val project: Project) {
  val modificationCount: Long
    get() {
      var count = 17L
      ProjectFileIndex.getInstance(project).iterateContent { file ->
        val document = if (file.isDirectory) null else FileDocumentManager.getInstance().getCachedDocument(file)
        count = count * 31 + file.path.hashCode()
        count = count * 31 + file.modificationStamp
        count = count * 31 + (document?.modificationStamp ?: 0L)
        true
      }
      return count
    }

  companion object {
    /** The dependency of a cached value that must be dropped on any PSI change. */
    @JvmField val MODIFICATION_COUNT: Any = Any()

    @JvmStatic fun getInstance(project: Project): PsiModificationTracker = PsiModificationTracker(project)
  }
}
