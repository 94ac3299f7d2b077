/*
 * Shows a feedback dialog and sends its contents as a report. The dialog wraps a
 * FeedbackDialogPanel, which supplies the UI, the validation and the field values. The OK button
 * starts disabled, and only a callback given to the panel can enable it. On OK, the panel's
 * contents are serialized on the EDT and submitted from an IO coroutine in the dialog's MainScope.
 * Success shows a notification and closes the dialog; a failure is shown inline and the user can
 * try again.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ExceptionUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * If descriptionPrefixTag is set, it is put in front of the description with a space between them.
 * getAttachments is passed unchanged to the panel.
 */
class FeedbackDialog(
  defaultDescriptionText: String? = null,
  descriptionPlaceholderText: String,
  private val descriptionPrefixTag: String? = null,
  getAttachments: suspend () -> List<Attachment> = { listOf() },
  title: String
) : DialogWrapper(true), CoroutineScope by MainScope() {

  // Stops a second OK click from starting another submission while one is running.
  private var isSubmitting = false

  private val logger: Logger = Logger.getInstance(this::class.java)

  @VisibleForTesting
  val feedbackDialogPanel =
    FeedbackDialogPanel(
      defaultDescriptionText,
      descriptionPlaceholderText,
      getAttachments,
    ) {
      // This trailing lambda is the panel's callback. While the service reports feedback blocking,
      // OK stays disabled and only a tooltip is added.
      if (AiPluginFeedbackService.getInstance().feedbackBlockEnabled()) {
        setOKButtonTooltip(SmlIjBundle.message("aiplugin.feedback.block.tooltip.message"))
      } else {
        isOKActionEnabled = true
      }
    }


  init {
    setOKButtonText(SmlIjBundle.message("aiplugin.feedback.message"))
    // OK stays disabled until the panel callback above enables it.
    isOKActionEnabled = false
    setTitle(title)
    // DialogWrapper.init builds the UI through createCenterPanel, so feedbackDialogPanel, declared
    // above this block, must already exist.
    init()
  }

  override fun doCancelAction() {
    // The panel handles cancel before the wrapper closes the dialog.
    feedbackDialogPanel.doCancelAction()
    super.doCancelAction()
  }

  override fun createCenterPanel() = feedbackDialogPanel

  override fun doValidateAll(): List<ValidationInfo> {
    return feedbackDialogPanel.doValidate()
  }

  override fun doOKAction() {
    if (isSubmitting) return
    isSubmitting = true

    // The spinner stays until the dialog closes on success or the error handler clears it.
    setOKButtonIcon(AnimatedIcon.Default.INSTANCE)
    submitFeedbackReport({
      showFeedbackSubmitSuccessNotification()
      close(0)
    }) { ex ->
      val messageText = ExceptionUtil.getNonEmptyMessage(ex, SmlIjBundle.message("aiplugin.feedback.unknownsubmissionerror"))
      // withOKEnabled keeps OK clickable, so the user can retry after reading the error.
      val vi = ValidationInfo(messageText).withOKEnabled()
      updateErrorInfo(listOf(vi))
      setOKButtonIcon(null)
    }
  }

  private fun showFeedbackSubmitSuccessNotification() {
    // Without a current project no notification is shown, but the dialog still closes.
    val project = getCurrentProject() ?: return
    NotificationGroupManager.getInstance().getNotificationGroup("com.google.tools.intellij.aiplugin.feedback")
      .createNotification(
        SmlIjBundle.message("aiplugin.feedback.submit.notification.title"),
        SmlIjBundle.message("aiplugin.feedback.submit.notification.description"),
        NotificationType.INFORMATION,
      ).notify(project)
  }

  private fun submitFeedbackReport(
    onSuccess: () -> Unit,
    onError: (Exception) -> Unit
  ) = launch(Dispatchers.IO) {
    // The flag is set in doOKAction on the EDT, before this coroutine starts.
    // The finally block clears it on success or failure, which lets a failed submit be retried.
    isSubmitting = true
    try {
      // onSuccess runs inside this try, so an exception thrown by the notification or by close is
      // also logged and passed to onError.
      var latestException: Exception? = null
      try {
        // Serialization reads the Swing components, so it runs on the EDT; its failures reach onError.
        val report = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          getSerializedUserInitiatedReport()
        }
        AiPluginFeedbackService.getInstance().submitFeedbackReport(report = report)

        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          onSuccess()
        }
      } catch (e: Exception) {
        latestException = e
      }

      latestException?.let {
        logger.warn(it)
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          onError(it)
        }
      }
    } finally {
      isSubmitting = false
    }
  }

  @VisibleForTesting
  fun getSerializedUserInitiatedReport(): ByteArray {
    // The report is built from the included attachments, the description with its prefix, the
    // optional email and the contact-consent flag.
    return FeedbackSerializerService.getInstance().serializeUserInitiatedReport(
      getIncludedAttachments(),
      getDescription(),
      getUserEmail(),
      didUserConsentToBeContacted(),
    )
  }

  private fun getUserEmail(): String? = feedbackDialogPanel.userEmail

  private fun didUserConsentToBeContacted(): Boolean = feedbackDialogPanel.userConsentsToBeContacted

  // For example, the tag "[chat]" and the description "slow" give "[chat] slow".
  private fun getDescription(): String =
    if (descriptionPrefixTag != null) "$descriptionPrefixTag ${feedbackDialogPanel.description}"
    else feedbackDialogPanel.description

  private fun getIncludedAttachments(): List<Attachment> = feedbackDialogPanel.getIncludedAttachments()
}
