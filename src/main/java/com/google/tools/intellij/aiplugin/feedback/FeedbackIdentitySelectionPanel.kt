package com.google.tools.intellij.aiplugin.feedback

import com.android.studio.ml.Authenticator
import com.intellij.openapi.ui.ValidationInfo
import java.awt.FlowLayout
import javax.swing.JCheckBox
import javax.swing.JPanel

/** Who sends the feedback: the signed-in account, and whether it may be contacted about it (off by default). */
class FeedbackIdentitySelectionPanel : JPanel(FlowLayout(FlowLayout.LEFT)) {
  private val email: String? = Authenticator.current().loggedInUser?.email
  private val contactCheckBox = JCheckBox("You may contact me about this feedback" + (email?.let { " ($it)" } ?: "")).apply {
    isEnabled = email != null
  }

  init {
    add(contactCheckBox)
  }

  val userEmail: String?
    get() = email

  /** Nothing to check: the address is the account's. */
  fun doValidate(): ValidationInfo? = null

  val userConsentsToBeContacted: Boolean
    get() = email != null && contactCheckBox.isSelected
}
