/*
 * Offers a toolbar combo box that lists every entry of the shared TransformSession and lets the
 * user jump to one. update reads the session while locked on the session object and labels the
 * button with the current entry's query. The popup is rebuilt with one SessionNavigationAction per
 * session index each time it opens, and the entry that reports isCurrent is preselected.
 */
package com.android.studio.ml.bot.diff.actions

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.diff.TransformSession
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Condition
import javax.swing.JComponent

/**
 * A [ComboBoxAction] for sessions browsing.
 */
class SessionBrowseAction(
  private val session: TransformSession,
) : ComboBoxAction(), DumbAware {
  init {
    setPopupTitle(SmlBundle.message("sml.studiobot.diff.browse.popup.name"))
  }

  override fun update(e: AnActionEvent) {
    e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)

    val isVisible: Boolean
    val isEnabled: Boolean
    val text: String?
    synchronized(session) {
      // Have no action at all if session does not have transformations yet
      isVisible = session.size > 1
      // don't allow anyone interact while Gemini is running
      isEnabled = isVisible && !session.hasPendingJobs()
      // The query is shortened through getCurrentIndexedDisplayQuery with 30 as its argument; an
      // empty session gives null, which leaves the existing label unchanged.
      text = if (session.isEmpty) null else session.getCurrentIndexedDisplayQuery(30)
    }

    e.presentation.isVisible = isVisible
    e.presentation.isEnabled = isEnabled
    text?.let { e.presentation.setText(it) }
  }

  /**
   * Uses the normal-size combo button rather than the small variant.
   */
  override fun isSmallVariant() = false

  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Built when the popup opens, so the list matches the session's indices at that moment.
   */
  override fun createPopupActionGroup(button: JComponent, dataContext: DataContext) =
    DefaultActionGroup(session.indices.map { SessionNavigationAction(session, it) })

  override fun getPreselectCondition(): Condition<AnAction> =
    Condition<AnAction> { it is SessionNavigationAction && it.isCurrent() }
}
