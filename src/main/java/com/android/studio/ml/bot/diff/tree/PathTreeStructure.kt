/*
 * Wraps a PathNodeData tree as an AbstractTreeStructure. The root node is built once, and the init
 * walk records each child's parent and each file node's path. Parent and path lookups are then map
 * reads, not searches.
 */
package com.android.studio.ml.bot.diff.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** The transform session's file tree, from [rootData] down. */
class PathTreeStructure(project: Project, rootData: PathNodeData) : AbstractTreeStructure() {
  private val root = PathTreeNode(project, rootData)
  private val parents = HashMap<PathTreeNode, PathTreeNode>()
  private val byPath = HashMap<Path, PathTreeNode>()

  init {
    fun index(node: PathTreeNode) {
      // Folder nodes have no path and are not indexed. If two file nodes share a path, the one
      // visited later replaces the earlier.
      node.value.path?.let { byPath[it] = node }
      // PathTreeNode builds its children lazily and keeps them, so the nodes indexed here are the
      // same instances getChildElements returns.
      node.children.forEach { child ->
        parents[child] = node
        index(child)
      }
    }
    index(root)
  }

  override fun getRootElement(): Any = root

  override fun getChildElements(element: Any): Array<Any> = (element as PathTreeNode).children.toTypedArray()

  /**
   * The root is never a child, so it has no entry and gets null.
   */
  override fun getParentElement(element: Any): Any? = parents[element as PathTreeNode]

  /** The file node of [path]. */
  fun getNodeForPath(path: Path): PathTreeNode = byPath[path] ?: error("$path is not in the tree")
}
