/*
 * Hosts a TransformSession in its own window and keeps the shown diff in step with the session. A
 * session listener shows the entry again when contents or position change, and records accept-all.
 * showEntry rebuilds the file tree and shows the first file. showRequest swaps in a split or
 * unified viewer for one file. refreshToolbar rebuilds buttons only when their state changed.
 * Disposables nest editor, entry and viewer, so replacing an entry also releases its viewer.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.bot.diff.actions.RefinePromptAction
import com.android.studio.ml.bot.diff.actions.SessionBackAction
import com.android.studio.ml.bot.diff.actions.SessionBrowseAction
import com.android.studio.ml.bot.diff.actions.SessionForwardAction
import com.android.studio.ml.bot.diff.diffviewers.BotDiffViewer
import com.android.studio.ml.bot.diff.diffviewers.BotSplitDiffViewer
import com.android.studio.ml.bot.diff.diffviewers.BotUnifiedDiffViewer
import com.android.studio.ml.bot.diff.tree.PathNodeData.InteractionStatus
import com.android.studio.ml.bot.diff.tree.TreePanel
import com.intellij.diff.DiffContext
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.Timer

/**
 * The window of a [TransformSession]: the current entry's changed files as a tree, the selected
 * file's diff (side by side or unified) where changes are accepted one by one or all at once, and a
 * toolbar to step through the session's versions and refine the result with a follow-up prompt.
 * Closing it reports the session to the transform service.
 */
class TransformSessionEditor(private val project: Project, val session: TransformSession) : UserDataHolderBase(), FileEditor {
  /**
   * The session is put on the diff context so that viewers and DiffViewerChangeAcceptor find it
   * under TransformSession.KEY.
   */
  private val context = DiffContext(project).apply { putUserData(TransformSession.KEY, session) }
  private val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
  private val center = JPanel(BorderLayout())
  private val west = JPanel(BorderLayout())
  /**
   * This order is the order of the toolbar buttons; refreshToolbar pairs these actions with their
   * updated events by position.
   */
  private val navigationActions: List<AnAction> =
    listOf(SessionBackAction(session), SessionBrowseAction(session), SessionForwardAction(session), RefinePromptAction(session))

  override val component: JComponent =
    object : JPanel(BorderLayout()), DataProvider {
      // Answers what the toolbar actions' events ask for: this editor as the file editor, and the
      // project. Any other key gives null.
      override fun getData(dataId: String): Any? =
        when (dataId) {
          PlatformCoreDataKeys.FILE_EDITOR.name -> this@TransformSessionEditor
          CommonDataKeys.PROJECT.name -> project
          else -> null
        }
    }.apply {
      add(toolbar, BorderLayout.NORTH)
      add(west, BorderLayout.WEST)
      add(center, BorderLayout.CENTER)
    }

  /** Disposed with each shown entry (its tree) and each shown file (its viewer). */
  private var entryDisposable: Disposable? = null
  /**
   * Created under the current entry's disposable, so disposing an entry also disposes its viewer.
   */
  private var viewerDisposable: Disposable? = null
  private var treePanel: TreePanel? = null
  /**
   * Stays -1 while no file of the current entry is shown; setStatus ignores negative indexes.
   */
  private var requestIndex = -1
  private var unified = false
  /**
   * Keyed by session position and file index, so each version of the session keeps its own viewed
   * and accepted marks. A missing key reads as NOT_VIEWED.
   */
  private val statuses = HashMap<Pair<Int, Int>, InteractionStatus>()
  private var frame: JFrame? = null
  private var refreshTimer: Timer? = null

  /** The diff viewer of the shown file. */
  var viewer: BotDiffViewer? = null
    private set

  init {
    session.addListener({ update ->
      when (update) {
        TransformSession.UpdateListener.UpdateType.CONTENTS_CHANGED,
        TransformSession.UpdateListener.UpdateType.POSITION_UPDATED -> showEntry()
        // An accept-all of the shown diff is recorded as an AcceptAll event for the current entry
        // and marks the shown file ACCEPTED.
        TransformSession.UpdateListener.UpdateType.DIFF_ACCEPTED -> {
          session.addTransformResultEvent(TransformResultEvent.AcceptAll(session.currentEntry.transformResult))
          setStatus(requestIndex, InteractionStatus.ACCEPTED)
        }
        TransformSession.UpdateListener.UpdateType.DIFF_CLOSED -> {}
      }
      // Runs for every update type, DIFF_CLOSED included.
      refreshToolbar()
    }, this)
    showEntry()
  }

  /** Shows the session's current entry, from its first file. */
  private fun showEntry() {
    // An empty session shows nothing and records no Display event.
    if (session.isEmpty) return
    val entry = session.currentEntry
    // A Display event is recorded each time an entry is shown, including when it is shown again
    // after a position change.
    session.addTransformResultEvent(TransformResultEvent.Display(entry.transformResult))
    // Disposing the previous entry releases its tree and, through the nesting, its viewer.
    entryDisposable?.let { Disposer.dispose(it) }
    val disposable = Disposer.newDisposable(this, "transform session entry")
    entryDisposable = disposable
    val paths = entry.diffRequestChain.getUserData(TransformSession.Entry.PATHS).orEmpty()
    val deletedPaths = entry.diffRequestChain.getUserData(TransformSession.Entry.DELETED_PATHS).orEmpty()
    // Tree selections of a negative index or of the file already shown are ignored.
    val tree = TreePanel(project, paths, deletedPaths, disposable) { index -> if (index >= 0 && index != requestIndex) showRequest(index) }
    treePanel = tree
    west.removeAll()
    west.add(tree, BorderLayout.CENTER)
    requestIndex = -1
    showRequest(0)
    frame?.title = session.getCurrentIndexedDisplayQuery(80)
  }

  /** Shows the diff of the current entry's [index]th file. */
  fun showRequest(index: Int) {
    val requests = session.currentEntry.diffRequestChain.requests
    // An out-of-range index, such as 0 for an entry with no files, leaves the current view as it
    // was.
    if (index !in requests.indices) return
    // Every request in the chain must be a BotSimpleDiffRequest; any other kind fails this cast.
    val request = requests[index] as BotSimpleDiffRequest
    viewerDisposable?.let { Disposer.dispose(it) }
    // Created under the entry's disposable when there is one, otherwise under the editor.
    val disposable = Disposer.newDisposable(entryDisposable ?: this, "transform session viewer")
    viewerDisposable = disposable
    val newViewer = if (unified) BotUnifiedDiffViewer(context, request) else BotSplitDiffViewer(context, request)
    Disposer.register(disposable, newViewer)
    // Each finished rediff refreshes the toolbar, because whether all changes can be accepted
    // depends on the diff.
    newViewer.addRediffListener(disposable, object : BotDiffViewer.RediffListener {
      override fun onAfterRediff() = refreshToolbar()
    })
    // The listener is added before init, so it is in place for anything init runs.
    newViewer.init()
    viewer = newViewer
    requestIndex = index
    // Only NOT_VIEWED moves to VIEWED, so an ACCEPTED file keeps its mark when shown again.
    if (status(index) == InteractionStatus.NOT_VIEWED) setStatus(index, InteractionStatus.VIEWED)
    treePanel?.selectPath(index)
    center.removeAll()
    center.add(newViewer.component, BorderLayout.CENTER)
    center.revalidate()
    center.repaint()
    refreshToolbar()
  }

  private fun status(index: Int) = statuses[session.position to index] ?: InteractionStatus.NOT_VIEWED

  private fun setStatus(index: Int, status: InteractionStatus) {
    if (index < 0) return
    statuses[session.position to index] = status
    treePanel?.updatePathInteractionStatus(index, status)
  }

  private var toolbarState: List<Any?>? = null

  /** Updates the toolbar's actions and, when any of them changed, draws their buttons again. */
  fun refreshToolbar() {
    val updated = navigationActions.map { action ->
      val event = AnActionEvent.createEvent(action, { id -> (component as DataProvider).getData(id) }, null, PLACE, ActionUiKind.TOOLBAR, null)
      // An action whose update fails (no model provider to ask) is left out, as the platform does.
      val shown = runCatching { action.update(event) }.onFailure { thisLogger().warn("Updating $action failed", it) }.isSuccess
      // A failed update hides the action; otherwise the action's own visibility stands.
      event.also { it.presentation.isVisible = shown && it.presentation.isVisible }
    }
    // Accept all stays disabled while the session has pending jobs, even if the viewer could
    // accept the changes.
    val acceptAllEnabled = viewer?.canAcceptAllChanges() == true && !session.hasPendingJobs()
    // Compares text, enabled and visible for each action, plus the view mode and accept-all state.
    // If only one action's enabled flag flips, the lists differ and the buttons are rebuilt. An
    // unchanged snapshot returns before touching any component, so the timer's frequent calls
    // cause no repaint.
    val state = updated.map { Triple(it.presentation.text, it.presentation.isEnabled, it.presentation.isVisible) } + listOf(unified, acceptAllEnabled)
    if (state == toolbarState) return
    toolbarState = state
    toolbar.removeAll()
    for ((action, event) in navigationActions.zip(updated)) {
      // A hidden action gets no button at all.
      if (!event.presentation.isVisible) continue
      toolbar.add(
        (action as? CustomComponentAction)?.createCustomComponent(event.presentation, PLACE)
          ?: JButton(event.presentation.text ?: action.templateText).apply {
            isEnabled = event.presentation.isEnabled
            // The click builds a new event that reuses the presentation from this refresh.
            addActionListener { action.actionPerformed(AnActionEvent.createEvent(action, { id -> (component as DataProvider).getData(id) }, event.presentation, PLACE, ActionUiKind.TOOLBAR, null)) }
          }
      )
    }
    toolbar.add(JButton(if (unified) "Side-by-side" else "Unified").apply {
      addActionListener {
        // Clearing the snapshot forces the next refresh to redraw. showRequest then rebuilds the
        // current file's viewer in the new mode.
        unified = !unified
        toolbarState = null
        showRequest(requestIndex)
      }
    })
    toolbar.add(JButton(SmlBundle.message("sml.studiobot.diff.acceptAllChanges")).apply {
      isEnabled = acceptAllEnabled
      addActionListener { viewer?.acceptAllChanges() }
    })
    toolbar.revalidate()
    toolbar.repaint()
  }

  /** Opens the window (not in tests or without a display). */
  fun show() {
    if (GraphicsEnvironment.isHeadless() || ApplicationManager.getApplication().isUnitTestMode) return
    frame = JFrame(session.getCurrentIndexedDisplayQuery(80)).apply {
      contentPane.add(component)
      setSize(1000, 700)
      // Closing the window disposes the editor, and with it the entry and viewer disposables
      // created under it.
      defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      addWindowListener(object : WindowAdapter() {
        override fun windowClosed(e: WindowEvent) = Disposer.dispose(this@TransformSessionEditor)
      })
      isVisible = true
    }
    // Pending refinements start and end outside this window: the toolbar follows them.
    refreshTimer = Timer(500) { refreshToolbar() }.apply { start() }
  }

  override val preferredFocusedComponent: JComponent? get() = center
  override val name: String get() = "Transform Session"
  override val file: VirtualFile? get() = null
  override val isValid: Boolean get() = true
  override val isModified: Boolean get() = false

  override fun dispose() {
    // Stopped first so the timer no longer calls refreshToolbar during teardown.
    refreshTimer?.stop()
    // Listeners hear DIFF_CLOSED before the report is built. This editor's own listener only
    // refreshes the toolbar for it.
    session.updateListeners(TransformSession.UpdateListener.UpdateType.DIFF_CLOSED)
    // A failing report is logged rather than thrown, so disposal still completes.
    try {
      ModelProvider.activeModelProvider().transformService.reportSession(session.buildReport())
    } catch (e: Exception) {
      thisLogger().warn("The transform session could not be reported", e)
    }
  }

  companion object {
    private const val PLACE = "TransformSession"
  }
}
