// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Messages: Swing message dialogs. In unit-test mode
// no dialog shows: a test sets the answer (testAnswer / testInput), as with the platform's TestDialog.
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/**
 * Each dialog is a Swing JOptionPane over the focused active window, and the project and component
 * arguments are ignored; the platform instead builds its own dialogs and parents them by those
 * arguments. In unit-test mode the answer comes from testAnswer or testInput rather than from a
 * test dialog. Every message, in tests or not, is also added to shown.
 */
object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  /** The answer dialogs give in unit-test mode; null makes a dialog there a fault. */
  @Volatile var testAnswer: Int? = null
  @Volatile var testInput: String? = null
  /** Messages shown, newest last. */
  val shown = java.util.concurrent.CopyOnWriteArrayList<String>()

  @JvmStatic fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")
  @JvmStatic fun getErrorIcon(): Icon? = UIManager.getIcon("OptionPane.errorIcon")
  @JvmStatic fun getInformationIcon(): Icon? = UIManager.getIcon("OptionPane.informationIcon")
  @JvmStatic fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

  private fun inTest(title: String?, message: String?): Boolean {
    shown += "$title: $message"
    if (!ApplicationManager.getApplication().isUnitTestMode) return false
    if (testAnswer == null) throw IllegalStateException("Dialog shown in a test without an answer: $title: $message")
    return true
  }

  private fun parent(): Component? = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

  private fun message(title: String?, message: String?, type: Int) {
    if (inTest(title, message)) return
    invokeAndWaitIfNeeded { JOptionPane.showMessageDialog(parent(), message, title, type) }
  }

  @JvmStatic fun showErrorDialog(project: Project?, message: String?, title: String?) = message(title, message, JOptionPane.ERROR_MESSAGE)
  @JvmStatic fun showErrorDialog(component: Component?, message: String?, title: String?) = message(title, message, JOptionPane.ERROR_MESSAGE)
  @JvmStatic fun showErrorDialog(message: String?, title: String?) = message(title, message, JOptionPane.ERROR_MESSAGE)
  @JvmStatic fun showInfoMessage(project: Project?, message: String?, title: String?) = message(title, message, JOptionPane.INFORMATION_MESSAGE)
  @JvmStatic fun showInfoMessage(component: Component?, message: String?, title: String?) = message(title, message, JOptionPane.INFORMATION_MESSAGE)
  @JvmStatic fun showInfoMessage(message: String?, title: String?) = message(title, message, JOptionPane.INFORMATION_MESSAGE)
  @JvmStatic fun showWarningDialog(project: Project?, message: String?, title: String?) = message(title, message, JOptionPane.WARNING_MESSAGE)
  @JvmStatic fun showWarningDialog(message: String?, title: String?) = message(title, message, JOptionPane.WARNING_MESSAGE)

  @JvmStatic fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
    showYesNoDialog(project, message, title, "Yes", "No", icon)

  @JvmStatic fun showYesNoDialog(message: String?, title: String?, icon: Icon?): Int = showYesNoDialog(null, message, title, icon)

  @JvmStatic fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String, noText: String, icon: Icon?): Int {
    if (inTest(title, message)) return testAnswer!!
    return invokeAndWaitIfNeeded {
      val options = arrayOf<Any>(yesText, noText)
      if (JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options[0]) == 0) YES else NO
    }
  }

  @JvmStatic fun showOkCancelDialog(project: Project?, message: String?, title: String?, okText: String, cancelText: String, icon: Icon?): Int {
    if (inTest(title, message)) return testAnswer!!
    return invokeAndWaitIfNeeded {
      val options = arrayOf<Any>(okText, cancelText)
      if (JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options, options[0]) == 0) OK else CANCEL
    }
  }

  @JvmStatic fun showInputDialog(message: String?, title: String?, icon: Icon?): String? = showInputDialog(null as Project?, message, title, icon)

  @JvmStatic fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? =
    showInputDialog(project, message, title, icon, null)

  @JvmStatic fun showInputDialog(project: Project?, message: String?, title: String?, icon: Icon?, initialValue: String?): String? {
    if (inTest(title, message)) return testInput
    return invokeAndWaitIfNeeded { JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue) as String? }
  }

  /** The index of the value the user picks, or -1 when cancelled. */
  @JvmStatic fun showChooseDialog(project: Project?, message: String?, title: String?, icon: Icon?, values: Array<String>, initialValue: String?): Int {
    if (inTest(title, message)) return testAnswer!!
    return invokeAndWaitIfNeeded {
      val picked = JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, values, initialValue)
      values.indexOf(picked)
    }
  }
}
