/*
 * Shows a diff's changed and deleted files as a tree under a header, built asynchronously.
 * Construction starts a deferred job that builds the path tree, wraps it in structure and async
 * tree models, and adds it to the panel on the EDT. That job then yields a NodeUpdater holding one
 * leaf per input path. Callers queue status and selection requests by index on two channels, and
 * two loops wait for the NodeUpdater and apply each request in queue order.
 */
package com.android.studio.ml.bot.diff.tree

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.Tree
import icons.SmlIcons
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TreePanel(
  project: Project,
  paths: List<String>,
  deletedPaths: List<String>,
  parentDisposable: Disposable,
  goToChange: (Int) -> Unit
) : JPanel(BorderLayout()) {
  private val coroutineScope = createCoroutineScope(parentDisposable)
  /**
   * Unlimited capacity means trySend from the non-suspending callers never fails for lack of room.
   * Requests sent before the tree exists are therefore kept and applied in order once nodeUpdater
   * completes.
   */
  private val updateChannel = Channel<Pair<Int, PathNodeData.InteractionStatus>>(Channel.UNLIMITED)
  private val selectChannel = Channel<Int>(Channel.UNLIMITED)
  private val nodeUpdater: Deferred<NodeUpdater>

  /**
   * leaves is indexed like paths followed by deletedPaths, so with two paths and one deleted path,
   * index 2 is the deleted one.
   */
  private inner class NodeUpdater(
    private val tree: JTree,
    private val treeModel: StructureTreeModel<PathTreeStructure>,
    private val leaves: List<PathTreeNode>
  ) {
    suspend fun updateNode(
      pathIndex: Int,
      interactionStatus: PathNodeData.InteractionStatus
    ) {
      val node = leaves[pathIndex]
      // Skipping an unchanged status avoids invalidating the node and repainting on repeated
      // updates.
      if (node.getValue().interactionStatus == interactionStatus)
        return
      node.getValue().interactionStatus = interactionStatus
      treeModel.invalidate(node, false)
      revalidateAndRepaint()
    }

    suspend fun selectNode(pathIndex: Int) {
      val leaf = leaves[pathIndex]
      treeModel.select(leaf, tree) {}
      revalidateAndRepaint()
    }

    // Keeps the panel refresh on the event dispatch thread whichever thread the caller resumed on.
    private suspend fun revalidateAndRepaint() =
      withContext(Dispatchers.EDT) {
        revalidate()
        repaint()
      }
  }

  init {
    val nioPaths = paths.map { Path.of(it) }
    val nioDeletedPaths = deletedPaths.map { Path.of(it) }

    val headerPanel =
      JPanel().apply {
        layout = FlowLayout(FlowLayout.LEFT)
        add(JLabel(SmlIcons.Logo))
        add(
          JLabel(SmlBundle.message("sml.studiobot.transform.difftree.header", nioPaths.size))
            .apply { font = font.deriveFont(font.style or Font.BOLD) }
        )
      }

    nodeUpdater = coroutineScope.async {
      // Without a guessable project directory, the tree is rooted at the filesystem root.
      val rootPath = project.guessProjectDir()?.toNioPath() ?: Path.of("/")
      val rootNodeData = PathTreeBuilder.buildTreeData(rootPath, nioPaths, nioDeletedPaths)
      val treeStructure = PathTreeStructure(project, rootNodeData)
      val structureTreeModel = StructureTreeModel(treeStructure, parentDisposable)
      val leaves =
        nioPaths.plus(nioDeletedPaths).map { treeStructure.getNodeForPath(it) }

      val asyncTreeModel = AsyncTreeModel(structureTreeModel, parentDisposable)
      val tree =
        Tree(asyncTreeModel).apply {
          isRootVisible = false
          showsRootHandles = true
          addTreeSelectionListener { event ->
            val lastPathComponent = event.path.lastPathComponent
            val treeNode = lastPathComponent as? DefaultMutableTreeNode ?: return@addTreeSelectionListener
            val pathTreeNode = treeNode.userObject as? PathTreeNode ?: return@addTreeSelectionListener
            val nodeData = pathTreeNode.value ?: return@addTreeSelectionListener

            val path = nodeData.path ?: return@addTreeSelectionListener
            // Maps the selected node back to its input index by comparing paths. A node matching
            // no input path gives -1, which goToChange still receives.
            val newIndex = paths.plus(deletedPaths).indexOfFirst { Path.of(it) == path }
            goToChange(newIndex)
          }
        }

      // Components are added to the Swing panel only on the EDT.
      withContext(Dispatchers.EDT) {
        add(headerPanel, BorderLayout.NORTH)

        add(JBScrollPane(tree).apply { border = BorderFactory.createEmptyBorder() }, BorderLayout.CENTER)
      }

      // The first path is selected once the tree is in place.
      NodeUpdater(tree, structureTreeModel, leaves).also { it.selectNode(0) }
    }

    coroutineScope.launch {
      for ((pathIndex, interactionStatus) in updateChannel) {
        nodeUpdater.await().updateNode(pathIndex, interactionStatus)
      }
    }
    coroutineScope.launch {
      for (pathIndex in selectChannel) {
        nodeUpdater.await().selectNode(pathIndex)
      }
    }
  }

  // Non-suspending func
  fun updatePathInteractionStatus(
    pathIndex: Int,
    interactionStatus: PathNodeData.InteractionStatus
  ) {
    // The send result is ignored; with unlimited capacity, it fails only once the channel is
    // closed.
    updateChannel.trySend(pathIndex to interactionStatus)
  }

  fun selectPath(pathIndex: Int) {
    selectChannel.trySend(pathIndex)
  }
}
