package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseEvent

/**
 * Asks the active model provider's transform service to refine the session's current result with
 * [userQuery]; a refined result counts as a regeneration of the one it refines.
 */
suspend fun refineTransformResult(userQuery: String, session: TransformSession): Result<TransformResult> =
  ModelProvider.activeModelProvider().transformService.refine(userQuery, session.currentEntry.transformResult)

/** Where a balloon opened by this click shows: at the click. */
fun MouseEvent.toBalloonDisplayPoint(): RelativePoint = RelativePoint(this)

/** The listener new entries of this session tell their diffs' events to. */
fun TransformSession.sessionEntryCallback(): (TransformSession.UpdateListener.UpdateType) -> Unit = { updateListeners(it) }
