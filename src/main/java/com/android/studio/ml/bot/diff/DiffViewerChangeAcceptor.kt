package com.android.studio.ml.bot.diff

import com.android.studio.ml.TransformResultEvent
import com.intellij.diff.DiffContext
import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.fragments.LineFragment
import com.intellij.diff.util.Side

/**
 * Decides whether changes of a bot diff viewer may be moved from one side into the other (only into
 * a writable document), runs the move, and records a partial acceptance in the [TransformSession]
 * that the viewer's [DiffContext] carries.
 */
class DiffViewerChangeAcceptor private constructor(
  private val context: DiffContext,
  private val contents: List<DiffContent>,
) {
  /** Whether changes can be written into [side]. */
  fun canAccept(side: Side): Boolean = (side.select(contents) as? DocumentContent)?.document?.isWritable == true

  /** Runs [accept], which moves every change onto the left side, if the left side takes changes. */
  fun acceptAll(accept: () -> Unit) {
    if (canAccept(Side.LEFT)) accept()
  }

  /** Runs [accept], which moves [lineFragment] from [sourceSide] to the other side, if that side takes changes. */
  fun accept(lineFragment: LineFragment, sourceSide: Side, accept: () -> Unit) {
    if (!canAccept(sourceSide.other())) return
    accept()
    context.getUserData(TransformSession.KEY)?.let { session ->
      if (session.isNotEmpty) session.addTransformResultEvent(TransformResultEvent.AcceptPart(session.currentEntry.transformResult, lineFragment))
    }
  }

  companion object {
    fun create(context: DiffContext, contents: List<DiffContent>): DiffViewerChangeAcceptor = DiffViewerChangeAcceptor(context, contents)
  }
}
