package com.android.studio.ml.bot.diff

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.event.InputEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JButton

/**
 * A plain text button for a diff window's toolbar action: shows the presentation's text and state
 * and performs [action] in the button's data context, with the mouse click that pressed it.
 */
class NormalDiffActionButton(private val action: AnAction, private val presentation: Presentation, private val place: String) :
  JButton(presentation.text) {
  private var lastMouseEvent: MouseEvent? = null

  init {
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
    addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        lastMouseEvent = e
      }
    })
    addActionListener {
      val input: InputEvent? = lastMouseEvent.also { lastMouseEvent = null }
      val event = AnActionEvent.createEvent(action, DataManager.getInstance().getDataContext(this), presentation, place, ActionUiKind.TOOLBAR, input)
      action.actionPerformed(event)
    }
  }
}
