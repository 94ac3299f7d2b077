package com.android.studio.ml.bot.diff.tree

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project

/** A node of the transform session's file tree; the tree shows its [PathNodeData]. */
class PathTreeNode(project: Project, data: PathNodeData) : AbstractTreeNode<PathNodeData>(project, data) {
  private val childNodes: List<PathTreeNode> by lazy { data.children.map { PathTreeNode(project, it) } }

  override fun getChildren(): Collection<PathTreeNode> = childNodes

  override fun toString(): String = value.toString()
}
