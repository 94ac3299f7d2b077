// Stand-in for the IntelliJ Platform's com.intellij.ui.tree.AsyncTreeModel: the Swing model a tree
// shows, over a structure tree model (here read at once).
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import javax.swing.tree.TreeModel

class AsyncTreeModel(model: StructureTreeModel<*>, parentDisposable: Disposable) : TreeModel by model.model
