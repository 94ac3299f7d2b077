/*
 * Finds project files for @-completion by walking the project directory for names that contain the
 * prefix, ignoring case. Names that start with the prefix are then put first.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VfsUtilCore

/** The project's files whose names start with (or contain) the typed prefix, ignoring case. */
class FileReferenceLookupProvider : ReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    context: ReferenceLookupProvider.Context,
    prefix: String,
    maxReferences: Int,
  ): List<QueryReference> {
    val root = context.project.guessProjectDir() ?: return emptyList()
    val files = mutableListOf<VirtualFile>()
    // Hidden entries and anything named build are skipped along with their subtrees. The walk
    // stops once four times the limit has matched, e.g. 80 files for a limit of 20.
    VfsUtilCore.iterateChildrenRecursively(root, { !it.name.startsWith(".") && it.name != "build" }) {
      if (!it.isDirectory && it.name.contains(prefix, ignoreCase = true)) files.add(it)
      files.size < maxReferences * 4
    }
    // sortedBy is stable, so walk order is kept within each group.
    return files
      .sortedBy { if (it.name.startsWith(prefix, ignoreCase = true)) 0 else 1 }
      .take(maxReferences)
      .map { FileReference(it.path, it.name) }
  }
}
