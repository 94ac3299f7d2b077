// Stand-in for the IntelliJ Platform's com.intellij.ui.treeStructure.Tree: a Swing tree.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model)
