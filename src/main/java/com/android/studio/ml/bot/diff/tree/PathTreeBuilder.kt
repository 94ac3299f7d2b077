package com.android.studio.ml.bot.diff.tree

import java.nio.file.Path

/** Builds the folder tree of a transform session's changed and deleted files. */
object PathTreeBuilder {
  /**
   * The root's node data, with a folder node for each folder on the way to a file (relative to
   * [root] when under it) and a file node for each path, in the given order.
   */
  fun buildTreeData(root: Path, paths: List<Path>, deletedPaths: List<Path>): PathNodeData {
    val rootData = PathNodeData(root.fileName?.toString() ?: root.toString(), null)
    fun add(path: Path, deleted: Boolean) {
      val relative = if (path.startsWith(root)) root.relativize(path) else path
      var parent = rootData
      for (i in 0 until relative.nameCount - 1) {
        val folder = relative.getName(i).toString()
        parent = parent.children.firstOrNull { it.path == null && it.name == folder }
          ?: PathNodeData(folder, null).also { parent.children.add(it) }
      }
      parent.children.add(PathNodeData(path.fileName?.toString() ?: path.toString(), path, deleted))
    }
    paths.forEach { add(it, false) }
    deletedPaths.forEach { add(it, true) }
    return rootData
  }
}
