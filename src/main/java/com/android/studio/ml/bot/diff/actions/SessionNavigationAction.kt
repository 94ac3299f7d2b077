package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction

/**
 * A [DumbAwareAction] that navigates a [TransformSession] to a given position.
 */
class SessionNavigationAction(
  private val session: TransformSession,

  /** 0-indexed position of the [TransformSession] we'll attempt to navigate to when executed. */
  private val position: Int,
) : DumbAwareAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)

    var visible: Boolean
    var enabled: Boolean
    var text: String?

    synchronized(session) {
      // All three values come from one locked read so visibility, enablement and text agree; a
      // session with a single entry hides every navigation action.
      visible = session.size > 1 && position in session.indices
      enabled = visible && !session.hasPendingJobs()
      text = if (visible) session.getIndexedDisplayQuery(position, 50) else null
    }

    e.presentation.isVisible = visible
    e.presentation.isEnabled = enabled
    // Null text leaves the presentation's current text unchanged.
    text?.let { e.presentation.setText(it) }
  }

  /**
   * Attempts to navigate by updating the session with the target [position]. Logs an error if
   * [position] is outside the session's indices.
   */
  override fun actionPerformed(e: AnActionEvent) {
    synchronized(session) {
      // Indices are checked again here because the session may have changed since the last update.
      if (position in session.indices) session.setPosition(position)
      else Logger.getInstance(SessionNavigationAction::class.java).error("Failed to navigate to session position $position!")
    }
  }

  /**
   * Whether this [SessionNavigationAction] points at the session's current
   * [TransformSession.position].
   */
  fun isCurrent(): Boolean {
    return position == session.position
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs off the EDT, which is why it reads the session under its lock.
    return ActionUpdateThread.BGT
  }

}
