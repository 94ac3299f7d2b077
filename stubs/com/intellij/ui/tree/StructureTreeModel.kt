// Stand-in for the IntelliJ Platform's com.intellij.ui.tree.StructureTreeModel: a Swing tree model
// built from a tree structure; each node holds its structure element as user object.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class StructureTreeModel<S : AbstractTreeStructure>(val treeStructure: S, parentDisposable: Disposable) {
  private val nodes = HashMap<Any, DefaultMutableTreeNode>()
  val model: DefaultTreeModel = DefaultTreeModel(build(treeStructure.rootElement))

  private fun build(element: Any): DefaultMutableTreeNode =
    DefaultMutableTreeNode(element).also { node ->
      nodes[element] = node
      treeStructure.getChildElements(element).forEach { node.add(build(it)) }
    }

  /** Shows [element] again (its text may have changed); [structure] rebuilds its children too. */
  fun invalidate(element: Any, structure: Boolean) {
    val node = nodes[element] ?: return
    ApplicationManager.getApplication().invokeLater {
      if (structure) {
        node.removeAllChildren()
        treeStructure.getChildElements(element).forEach { node.add(build(it)) }
        model.nodeStructureChanged(node)
      } else {
        model.nodeChanged(node)
      }
    }
  }

  /** Selects [element] in [tree] and scrolls to it, then hands its path to [onDone]. */
  fun select(element: Any, tree: JTree, onDone: (TreePath?) -> Unit) {
    val node = nodes[element]
    ApplicationManager.getApplication().invokeLater {
      val path = node?.let { TreePath(it.path) }
      if (path != null) {
        tree.selectionPath = path
        tree.scrollPathToVisible(path)
      }
      onDone(path)
    }
  }
}
