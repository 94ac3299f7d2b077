package com.android.studio.ml.bot.action.aipopup.ui

import com.android.studio.ml.transform.TransformSlashCommand
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.ui.awt.RelativePoint
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities

/**
 * A small prompt over the editor that asks for an instruction: a title, a comment, a text field
 * (offering the slash commands), and Enter to submit; Escape or leaving it closes it.
 */
class ContextualEditorBalloon private constructor(private val comment: String) {
  private class Registration(
    val title: String,
    val placeHolderText: String,
    val slashCommands: List<TransformSlashCommand>,
    val defaultSlashCommand: TransformSlashCommand?,
    val onSubmit: (String) -> Unit,
  )

  private var registration: Registration? = null

  /** Sets what the balloon asks for and what runs with the user's query. */
  fun register(
    title: String,
    placeHolderText: String,
    slashCommands: List<TransformSlashCommand>,
    defaultSlashCommand: TransformSlashCommand?,
    onSubmit: (String) -> Unit,
  ) {
    registration = Registration(title, placeHolderText, slashCommands, defaultSlashCommand, onSubmit)
  }

  /** Sets the title, the [message] under it, and what runs with the user's query (no slash commands). */
  fun register(title: String, message: String, onSubmit: (String) -> Unit) =
    register(title, message, emptyList(), null, onSubmit)

  /** The query as submitted: with the default slash command put first when it names none. */
  fun submit(query: String) {
    val r = registration ?: return
    val text = query.trim()
    if (text.isEmpty()) return
    val command = r.defaultSlashCommand
    r.onSubmit(if (command != null && !text.startsWith("/")) "/${command.name} $text" else text)
  }

  /** Shows the balloon at the caret of the context's editor. */
  fun show(dataContext: DataContext) {
    val editor = CommonDataKeys.EDITOR.getData(dataContext)
    if (editor == null) {
      // Without an editor (a diff window's toolbar), the balloon shows at the focused component.
      val component = PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext) ?: return
      if (component.isShowing) show(RelativePoint(component, java.awt.Point(0, component.height)), Balloon.Position.below)
      return
    }
    val caret = editor.offsetToXY(editor.caretModel.offset)
    val origin = editor.contentComponent.locationOnScreen
    show(SwingUtilities.getWindowAncestor(editor.contentComponent), origin.x + caret.x, origin.y + caret.y + editor.lineHeight)
  }

  /** Shows the balloon at [point] ([position] is where it opens; here always below the point). */
  fun show(point: RelativePoint, position: Balloon.Position) {
    val screen = point.screenPoint
    show(SwingUtilities.getWindowAncestor(point.component), screen.x, screen.y)
  }

  private fun show(owner: java.awt.Window?, x: Int, y: Int) {
    val r = registration ?: return
    if (GraphicsEnvironment.isHeadless()) return
    val field = JTextField(40).apply { toolTipText = r.placeHolderText }
    val dialog = JDialog(owner).apply {
      isUndecorated = true
      val panel = JPanel(BorderLayout(4, 4)).apply { border = BorderFactory.createEmptyBorder(6, 8, 6, 8) }
      val labels = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
      labels.add(JLabel(r.title))
      if (comment.isNotEmpty()) labels.add(JLabel(comment))
      if (r.slashCommands.isNotEmpty()) labels.add(JLabel(r.slashCommands.joinToString("  ") { "/${it.name}" }))
      panel.add(labels, BorderLayout.NORTH)
      panel.add(field, BorderLayout.CENTER)
      panel.add(JLabel(r.placeHolderText), BorderLayout.SOUTH)
      contentPane.add(panel)
      pack()
      setLocation(x, y)
      addWindowFocusListener(object : WindowAdapter() {
        override fun windowLostFocus(e: WindowEvent) = dispose()
      })
    }
    field.addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        when (e.keyCode) {
          KeyEvent.VK_ENTER -> {
            dialog.dispose()
            submit(field.text)
          }
          KeyEvent.VK_ESCAPE -> dialog.dispose()
        }
      }
    })
    dialog.isVisible = true
    field.requestFocusInWindow()
  }

  companion object {
    /** A balloon showing [comment] under its title, set up by [init]. */
    fun contextualEditorBalloon(comment: String, init: ContextualEditorBalloon.() -> Unit): ContextualEditorBalloon =
      ContextualEditorBalloon(comment).apply(init)

    /** A balloon without a comment, set up by [init]. */
    fun contextualEditorBalloon(init: ContextualEditorBalloon.() -> Unit): ContextualEditorBalloon = contextualEditorBalloon("", init)
  }
}
