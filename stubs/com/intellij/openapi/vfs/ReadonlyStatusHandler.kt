// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.ReadonlyStatusHandler: reports the
// files that are read-only on disk (no version control makes them writable here).
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project

class ReadonlyStatusHandler private constructor() {
  class OperationStatus(val readonlyFiles: List<VirtualFile>) {
    fun hasReadonlyFiles(): Boolean = readonlyFiles.isNotEmpty()

    fun getReadonlyFilesMessage(): String = "Read-only: " + readonlyFiles.joinToString { it.path }
  }

  fun ensureFilesWritable(files: Collection<VirtualFile>): OperationStatus = OperationStatus(files.filter { !it.isWritable })

  companion object {
    private val instance = ReadonlyStatusHandler()

    @JvmStatic fun getInstance(project: Project): ReadonlyStatusHandler = instance
  }
}
