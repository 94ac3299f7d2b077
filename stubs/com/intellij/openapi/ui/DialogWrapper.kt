// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogWrapper: a modal Swing dialog around the
// subclass's center panel, with OK and Cancel buttons, input validation and an error line. In unit-test mode or
// without a display, show() opens no window; tests press the buttons with clickOk()/doCancelAction().
package com.intellij.openapi.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

abstract class DialogWrapper protected constructor(protected val project: Project?, canBeParent: Boolean = true) {
  protected constructor(canBeParent: Boolean) : this(null, canBeParent)

  private val okButton = JButton("OK")
  private val cancelButton = JButton("Cancel")
  private val errorLabel = JLabel()
  private var dialog: JDialog? = null
  private var title: String = ""
  private var center: JComponent? = null

  /** The problems shown now. */
  var errors: List<ValidationInfo> = emptyList()
    private set

  var exitCode: Int = CANCEL_EXIT_CODE
    private set

  val isOK: Boolean get() = exitCode == OK_EXIT_CODE

  var isOKActionEnabled: Boolean
    get() = okButton.isEnabled
    set(value) {
      okButton.isEnabled = value
    }

  init {
    okButton.addActionListener { clickOk() }
    cancelButton.addActionListener { doCancelAction() }
    errorLabel.foreground = java.awt.Color(0xC62828)
  }

  protected abstract fun createCenterPanel(): JComponent?

  /** Builds the dialog's content; subclasses call it at the end of their constructor. */
  protected fun init() {
    center = createCenterPanel()
  }

  fun setTitle(title: String) {
    this.title = title
    dialog?.title = title
  }

  fun getTitle(): String = title

  fun setOKButtonText(text: String) {
    okButton.text = text
  }

  fun setOKButtonTooltip(text: String?) {
    okButton.toolTipText = text
  }

  fun setOKButtonIcon(icon: Icon?) {
    okButton.icon = icon
  }

  val okButtonText: String get() = okButton.text

  protected open fun doValidateAll(): List<ValidationInfo> = emptyList()

  /** Presses OK: validates the input, then runs doOKAction if nothing is wrong. */
  fun clickOk() {
    val problems = doValidateAll()
    updateErrorInfo(problems)
    if (problems.isEmpty()) doOKAction()
  }

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog?.dispose()
    dialog = null
  }

  protected fun updateErrorInfo(info: List<ValidationInfo>) {
    errors = info
    errorLabel.text = info.joinToString(" ") { it.message }
    if (info.isNotEmpty() && info.none { it.okEnabled }) okButton.isEnabled = okButton.isEnabled
  }

  fun show() {
    if (ApplicationManager.getApplication()?.isUnitTestMode == true || GraphicsEnvironment.isHeadless()) return
    val made = JDialog(null as java.awt.Frame?, title, true)
    dialog = made
    made.contentPane.add(center ?: JPanel(), BorderLayout.CENTER)
    made.contentPane.add(
      JPanel(BorderLayout()).apply {
        add(errorLabel, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply { add(okButton); add(cancelButton) }, BorderLayout.EAST)
      },
      BorderLayout.SOUTH,
    )
    made.pack()
    made.setLocationRelativeTo(null)
    made.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
  }
}
