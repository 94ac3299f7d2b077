// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.Change: a file's change
// from its committed content (before) to its current one (after); a side is null for an added or
// deleted file.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.vfs.VirtualFile

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  enum class Type { MODIFICATION, NEW, DELETED, MOVED }

  val type: Type
    get() =
      when {
        beforeRevision == null -> Type.NEW
        afterRevision == null -> Type.DELETED
        beforeRevision.file != afterRevision.file -> Type.MOVED
        else -> Type.MODIFICATION
      }

  val virtualFile: VirtualFile? get() = afterRevision?.file?.virtualFile

  override fun toString(): String = "Change(${beforeRevision?.file} -> ${afterRevision?.file})"
}
