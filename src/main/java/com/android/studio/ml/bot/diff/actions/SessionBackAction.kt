/*
 * Moves the shared TransformSession back to its previous entry. update reads the session while
 * locked on the session object, so size, hasPrevious and hasPendingJobs come from one consistent
 * state, and then applies them to the presentation outside the lock. The button is hidden when the
 * session has one entry or none, and disabled at the first entry or while a job is pending.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * A [DumbAwareAction] for navigating transform session history.
 */
class SessionBackAction(
  private val session: TransformSession,
) : DumbAwareAction({ SmlBundle.message("sml.studiobot.diff.back") }, AllIcons.General.ArrowLeft) {
  override fun update(e: AnActionEvent) {
    var isVisible = false
    var isEnabled = false

    synchronized(session) {
      isVisible = session.size > 1
      // For example, with three entries and the current one first, the button is visible but
      // disabled.
      isEnabled = isVisible && session.hasPrevious() && !session.hasPendingJobs()
    }

    e.presentation.isVisible = isVisible
    e.presentation.isEnabled = isEnabled
  }

  override fun actionPerformed(e: AnActionEvent) = session.moveBack()

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
