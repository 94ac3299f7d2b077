// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.MessageDialogBuilder: a yes/no question (Swing), with an
// optional "don't ask again" box. In unit-test mode Messages.testAnswer answers, as for Messages.
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.BoxLayout
import javax.swing.JLabel

abstract class MessageDialogBuilder<T : MessageDialogBuilder<T>>(protected val title: String, protected val message: String) {
  protected var yesText: String = "Yes"
  protected var noText: String = "No"
  protected var icon: Icon? = null
  protected var doNotAskOption: DoNotAskOption? = null

  @Suppress("UNCHECKED_CAST")
  fun yesText(text: String): T = apply { yesText = text } as T

  @Suppress("UNCHECKED_CAST")
  fun noText(text: String): T = apply { noText = text } as T

  @Suppress("UNCHECKED_CAST")
  fun icon(icon: Icon?): T = apply { this.icon = icon } as T

  @Suppress("UNCHECKED_CAST")
  fun doNotAsk(option: DoNotAskOption?): T = apply { doNotAskOption = option } as T

  /** Shows the question; returns Messages.YES or Messages.NO. */
  protected fun show(parent: Component?): Int {
    // Each question is recorded in Messages.shown, whether a window or a test answers it; the
    // platform's builder keeps no such record.
    Messages.shown += "$title: $message"
    val option = doNotAskOption
    if (ApplicationManager.getApplication().isUnitTestMode) {
      val answer = Messages.testAnswer ?: throw IllegalStateException("Dialog shown in a test without an answer: $title: $message")
      option?.setToBeShown(true, answer)
      return answer
    }
    return invokeAndWaitIfNeeded {
      val box = option?.let { JCheckBox(it.doNotShowMessage) }
      val body: Any = if (box == null) message else JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(JLabel("<html>$message</html>"))
        add(box)
      }
      val options = arrayOf<Any>(yesText, noText)
      val choice = JOptionPane.showOptionDialog(parent, body, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options[0])
      val exitCode = if (choice == 0) Messages.YES else Messages.NO
      if (option != null && (exitCode == Messages.YES || option.shouldSaveOptionsOnCancel())) option.setToBeShown(!box!!.isSelected, exitCode)
      exitCode
    }
  }

  class YesNo internal constructor(title: String, message: String) : MessageDialogBuilder<YesNo>(title, message) {
    /**
     * The project is ignored and the question has no parent window, while the platform places it
     * over the project's window.
     */
    fun ask(project: Project?): Boolean = show(null) == Messages.YES

    fun ask(parentComponent: Component?): Boolean = show(parentComponent) == Messages.YES

    fun guessWindowAndAsk(): Boolean = show(java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) == Messages.YES
  }

  companion object {
    @JvmStatic fun yesNo(title: String, message: String): YesNo = YesNo(title, message)
  }
}
