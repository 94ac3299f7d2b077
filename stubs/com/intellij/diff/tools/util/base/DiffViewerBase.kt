// Stand-in for the IntelliJ Platform's text diff viewers' common base (DiffViewerBase and
// TextDiffViewer): compares the two sides of a two-sided request line by line, keeps the changed
// runs of lines, moves a change from one side into the other (replace or append) when the target
// side is a document, and compares again after either document changes. Its component is plain
// Swing: the toolbar actions, then the viewer's own view of the changes.
package com.intellij.diff.tools.util.base

import com.intellij.diff.DiffContext
import com.intellij.diff.actions.impl.SetEditorSettingsAction
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.fragments.LineFragmentImpl
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.Side
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

abstract class DiffViewerBase(protected val context: DiffContext, private val viewerRequest: DiffRequest) : com.intellij.diff.FrameDiffTool.DiffViewer {
  val project: Project? get() = context.project

  /** Whether unchanged lines far from a change are left out of the view. */
  protected var isExpandByDefault: Boolean = true
  protected var isSoftWraps: Boolean = false

  private val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
  private val content = JPanel(BorderLayout())
  override val component: JComponent = JPanel(BorderLayout()).apply {
    add(toolbar, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
  }

  private var rediffQueued = false

  /** The titles above the two sides, unless the request hides them. */
  protected fun contentTitles(): List<String?> =
    if (viewerRequest.getUserData(com.intellij.diff.util.DiffUserDataKeysEx.EDITORS_HIDE_TITLE) == true) listOf(null, null)
    else (viewerRequest as SimpleDiffRequest).contentTitles

  fun getContents(): List<DiffContent> = (viewerRequest as SimpleDiffRequest).contents

  protected fun text(side: Side): String = side.select(getContents()).text

  /** Fills the toolbar, starts following the documents, and compares the sides. */
  override fun init() {
    viewerRequest.getUserData(TextDiffSettingsHolder.TextDiffSettings.KEY)?.let { isExpandByDefault = it.expandByDefault }
    onInit()
    for (action in createToolbarActions()) {
      toolbar.add(JButton(action.templatePresentation.text).apply {
        addActionListener { action.actionPerformed(AnActionEvent.createFromDataContext("DiffToolbar", null, DataContext.EMPTY_CONTEXT)) }
      })
    }
    for (c in getContents()) {
      (c as? DocumentContent)?.document?.addDocumentListener(object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) = scheduleRediff()
      }, this)
    }
    rediff()
  }

  protected open fun onInit() {}

  protected open fun onAfterRediff() {}

  open fun createToolbarActions(): List<AnAction> =
    listOf(
      TextDiffViewerUtil.ToggleExpandByDefaultAction { isExpandByDefault = !isExpandByDefault; refreshView() },
      SetEditorSettingsAction { isSoftWraps = !isSoftWraps; refreshView() },
    )

  /** Compares the two texts now; the returned step applies the result (on the EDT). */
  protected open fun performRediff(indicator: ProgressIndicator): Runnable {
    val fragments = compareLines(text(Side.LEFT), text(Side.RIGHT))
    return Runnable {
      applyFragments(fragments)
      refreshView()
      onAfterRediff()
    }
  }

  /** Compares the sides again and shows the result. */
  fun rediff() {
    rediffQueued = false
    performRediff(ProgressIndicatorBase()).run()
  }

  private fun scheduleRediff() {
    if (rediffQueued) return
    rediffQueued = true
    ApplicationManager.getApplication().invokeLater { if (rediffQueued) rediff() }
  }

  /** Keeps the new changes as the subclass's change objects. */
  protected abstract fun applyFragments(fragments: List<LineFragment>)

  /** The viewer's view of the current changes. */
  protected abstract fun createView(): JComponent

  private fun refreshView() {
    content.removeAll()
    content.add(createView(), BorderLayout.CENTER)
    content.revalidate()
    content.repaint()
  }

  /** Puts [sourceSide]'s lines of [fragment] in place of the other side's lines (a write action). */
  protected fun replaceFragment(fragment: LineFragment, sourceSide: Side) {
    val target = sourceSide.other()
    val document = (target.select(getContents()) as? DocumentContent)?.document ?: return
    val source = text(sourceSide)
    val newText = if (sourceSide == Side.LEFT) source.substring(fragment.startOffset1, fragment.endOffset1) else source.substring(fragment.startOffset2, fragment.endOffset2)
    document.replaceString(target.select(fragment.startOffset1, fragment.startOffset2), target.select(fragment.endOffset1, fragment.endOffset2), newText)
  }

  /** Adds [sourceSide]'s lines of [fragment] after the other side's lines (a write action). */
  protected fun appendFragment(fragment: LineFragment, sourceSide: Side) {
    val target = sourceSide.other()
    val document = (target.select(getContents()) as? DocumentContent)?.document ?: return
    val source = text(sourceSide)
    val newText = if (sourceSide == Side.LEFT) source.substring(fragment.startOffset1, fragment.endOffset1) else source.substring(fragment.startOffset2, fragment.endOffset2)
    val end = target.select(fragment.endOffset1, fragment.endOffset2)
    val separator = if (end > 0 && end == document.textLength && !document.text.endsWith("\n")) "\n" else ""
    document.insertString(end, separator + newText)
  }

  override fun dispose() {}

  companion object {
    /** Lines of [text], each with its line break (the last one may have none). */
    fun splitLines(text: String): List<String> {
      val lines = ArrayList<String>()
      var start = 0
      while (start < text.length) {
        val end = text.indexOf('\n', start).let { if (it < 0) text.length else it + 1 }
        lines.add(text.substring(start, end))
        start = end
      }
      return lines
    }

    /** The changed runs of lines between [left] and [right] (a longest common subsequence of lines). */
    fun compareLines(left: String, right: String): List<LineFragment> {
      val a = splitLines(left)
      val b = splitLines(right)
      var prefix = 0
      while (prefix < a.size && prefix < b.size && a[prefix] == b[prefix]) prefix++
      var suffix = 0
      while (suffix < a.size - prefix && suffix < b.size - prefix && a[a.size - 1 - suffix] == b[b.size - 1 - suffix]) suffix++
      val n = a.size - prefix - suffix
      val m = b.size - prefix - suffix
      // Matched line pairs in the middle part, by dynamic programming (one run when it is too large).
      val matches = ArrayList<Pair<Int, Int>>()
      if (n > 0 && m > 0 && n.toLong() * m <= 16_000_000L) {
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) for (j in m - 1 downTo 0) {
          lcs[i][j] = if (a[prefix + i] == b[prefix + j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        var i = 0
        var j = 0
        while (i < n && j < m) {
          when {
            a[prefix + i] == b[prefix + j] -> { matches.add(prefix + i to prefix + j); i++; j++ }
            lcs[i + 1][j] >= lcs[i][j + 1] -> i++
            else -> j++
          }
        }
      }
      matches.add(a.size - suffix to b.size - suffix)
      val offsetsA = IntArray(a.size + 1).also { for (k in a.indices) it[k + 1] = it[k] + a[k].length }
      val offsetsB = IntArray(b.size + 1).also { for (k in b.indices) it[k + 1] = it[k] + b[k].length }
      val fragments = ArrayList<LineFragment>()
      var i = prefix
      var j = prefix
      for ((mi, mj) in matches) {
        if (mi > i || mj > j) fragments.add(LineFragmentImpl(i, mi, j, mj, offsetsA[i], offsetsA[mi], offsetsB[j], offsetsB[mj]))
        i = mi + 1
        j = mj + 1
      }
      return fragments
    }
  }
}
