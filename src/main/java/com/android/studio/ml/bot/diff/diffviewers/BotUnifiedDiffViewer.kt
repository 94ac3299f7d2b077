package com.android.studio.ml.bot.diff.diffviewers

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.diff.BotSimpleDiffRequest
import com.android.studio.ml.bot.diff.DiffViewerChangeAcceptor
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.diff.DiffContext
import com.intellij.diff.actions.impl.SetEditorSettingsAction
import com.intellij.diff.tools.fragmented.UnifiedDiffChange
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.util.base.TextDiffViewerUtil
import com.intellij.diff.util.Side
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.util.EventDispatcher
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import org.jetbrains.annotations.TestOnly

/**
 * Studio Bot-specific API that hosts a [DiffContent] viewer as well as a [DiffViewerChangeAcceptor]
 * that handles changes on this diff editor.
 */
class BotUnifiedDiffViewer
/**
 * Production code uses the secondary constructor; this one lets a change acceptor be injected.
 */
@TestOnly
constructor(
  context: DiffContext,
  private val request: BotSimpleDiffRequest,
  injectedDiffViewerChangeAcceptor: DiffViewerChangeAcceptor? = null,
) : UnifiedDiffViewer(context, request.baseDiff), BotDiffViewer {

  constructor(context: DiffContext, request: BotSimpleDiffRequest) : this(context, request, null)

  // Without an injected acceptor, one is built from this viewer's own contents.
  private val changeAcceptor =
    injectedDiffViewerChangeAcceptor ?: DiffViewerChangeAcceptor.create(context, getContents())

  override fun onInit() {
    super.onInit()
  }

  /**
   * Keeps only the expand-by-default and editor settings toolbar actions.
   */
  override fun createToolbarActions(): List<AnAction> {
    return super.createToolbarActions().filter {
      it is TextDiffViewerUtil.ToggleExpandByDefaultAction || it is SetEditorSettingsAction
    }
  }

  /**
   * Whether all changes can be accepted: the [changeAcceptor] must allow accepting onto the LHS and
   * there must be at least one diff change.
   */
  override fun canAcceptAllChanges(): Boolean {
    // A null change list counts as nothing to accept.
    return changeAcceptor.canAccept(Side.LEFT) &&
      diffChanges?.isNotEmpty() ?: false
  }

  /**
   * Replaces the LHS with the RHS (the bot-generated text) for every non-skipped change.
   *
   * To avoid constructing index offsets, we simply write the lines in a reversed order.
   */
  override fun acceptAllChanges() {
    // The listener is notified before the acceptor is asked to run the write.
    request.updateListener.onUpdate(TransformSession.UpdateListener.UpdateType.DIFF_ACCEPTED)

    changeAcceptor.acceptAll {
      WriteCommandAction.writeCommandAction(project)
        .withName(SmlBundle.message("sml.studiobot.diff.acceptAllChanges"))
        .run<Throwable> {
          // Replacing the last change first keeps the line ranges of earlier changes valid. A null
          // list writes nothing. Calling super bypasses the per-change acceptor check below, since
          // acceptAll already decides for the whole batch.
          diffChanges?.asReversed()?.filterNot { it.isSkipped }?.forEach {
            super.replaceChange(it, Side.RIGHT)
          }
        }
    }
  }

  /**
   * Replaces a [UnifiedDiffChange] only if the [changeAcceptor] accepts its line fragment.
   */
  @RequiresWriteLock
  override fun replaceChange(change: UnifiedDiffChange, sourceSide: Side) {
    val lineFragment = change.lineFragment
    changeAcceptor.accept(lineFragment, sourceSide) { super.replaceChange(change, sourceSide) }
  }

  /**
   * Appends a [UnifiedDiffChange] only if the [changeAcceptor] accepts its line fragment.
   */
  @RequiresWriteLock
  override fun appendChange(change: UnifiedDiffChange, sourceSide: Side) {
    val lineFragment = change.lineFragment
    changeAcceptor.accept(lineFragment, sourceSide) { super.appendChange(change, sourceSide) }
  }

  @RequiresEdt
  override fun onAfterRediff() {
    // Listeners run only after the base viewer has finished its own rediff handling.
    super.onAfterRediff()
    rediffDispatcher.multicaster.onAfterRediff()
  }

  /**
   * [EventDispatcher] that notifies listeners when a rediff is performed.
   */
  private val rediffDispatcher =
    EventDispatcher.create(BotDiffViewer.RediffListener::class.java)

  override fun addRediffListener(disposable: Disposable, listener: BotDiffViewer.RediffListener) {
    // The listener is removed when the disposable is disposed.
    rediffDispatcher.addListener(listener, disposable)
  }

  @TestOnly
  override fun performRediffInTests() {
    // performRediff returns the apply step as a Runnable, so running it here finishes the rediff
    // on the calling thread.
    performRediff(object : ProgressIndicatorBase() {}).run()
  }
}
