/*
 * Builds a feedback form with a description box, a checkable list of attachments beside an editor
 * for the selected attachment's text, and an identity section at the bottom. Construction launches
 * a coroutine that fetches attachments on the IO dispatcher. Back on the EDT, it fills the list,
 * selects the first item, swaps the loading label for the list and editor, and calls afterSetup.
 * Edits in the editor are written back into the selected wrapper, and getIncludedAttachments
 * rebuilds Attachment objects from the checked wrappers. The owning dialog calls doValidate and
 * doCancelAction.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.common.annotations.VisibleForTesting
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CheckBoxList
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.miginfocom.swing.MigLayout

/**
 * Panel that displays fields for the user to enter a feedback description and select which
 * attachments to include.
 */
class FeedbackDialogPanel(
  defaultDescriptionText: String? = null,
  descriptionPlaceholderText: String,
  getAttachments: suspend () -> List<Attachment>,
  afterSetup: () -> Unit = {},
) : JPanel(MigLayout("insets 0, fill, hidemode 3", "[][grow]", "[][grow][]")), CoroutineScope by MainScope() {

  // Holds an editable copy of one attachment's text and keeps its bytes in step, so that
  // toAttachment carries the user's edits.
  @VisibleForTesting
  class AttachmentWrapper(private val attachment: Attachment) {
    val displayText = attachment.name
    val isIncluded = attachment.isIncluded

    /**
     * Starts as the original bytes and is replaced with the UTF-8 encoding of the text each time
     * content is set.
     */
    private var bytes: ByteArray = attachment.bytes

    private var text: String = attachment.displayText

    var content: String
      get() = text
      set(value) {
        text = value
        bytes = value.toByteArray()
      }

    /**
     * Keeps the original path and flag. Whether the item is checked is applied separately, by the
     * filter in getIncludedAttachments.
     */
    fun toAttachment(): Attachment {
      return Attachment(attachment.path, bytes, content).apply {
        isIncluded = this@AttachmentWrapper.isIncluded
      }
    }
  }

  private val logger = Logger.getInstance(javaClass)

  private val attachmentCheckBoxList = CheckBoxList<AttachmentWrapper>()
  private val attachmentCheckBoxListScrollPane = JBScrollPane(attachmentCheckBoxList).apply {
    isVisible = false
  }

  private val attachmentContentTextArea = JBTextArea().apply { margin = JBUI.insets(2) }
  private val attachmentContentTextAreaScrollPane = JBScrollPane(attachmentContentTextArea).apply {
    isVisible = false
  }
  private val descriptionTextArea = JBTextArea(5, 0).apply {
    defaultDescriptionText?.let { text = it }
    emptyText.text = descriptionPlaceholderText
    lineWrap = true
    margin = JBUI.insets(2)
    wrapStyleWord = true
  }
  private val feedbackIdentitySelectionPanel = FeedbackIdentitySelectionPanel().apply {
    border = BorderFactory.createEmptyBorder(0, 4, 0, 4)
  }
  private val loaderLabel = JLabel(SmlIjBundle.message("aiplugin.feedback.loading")).apply {
    icon = AnimatedIcon.Big()
    preferredSize = Dimension(-1, 350)
  }

  // Declared after the components the coroutine touches, because property initializers run in
  // declaration order and the launch starts at once.
  private val populateAttachmentCheckboxListJob = populateAttachmentCheckboxList(getAttachments, afterSetup)

  init {
    minimumSize = Dimension(655, -1)
    attachmentCheckBoxList.addListSelectionListener {
      selectedAttachment.apply {
        if (this == null) {
          attachmentContentTextArea.text = ""
          // With no selection, the editor is cleared and made read-only.
          attachmentContentTextArea.isEditable = false
        }
        else {
          val isIncluded = attachmentCheckBoxList.isItemSelected(this)
          attachmentContentTextArea.text = content
          // The editor is enabled only while the shown item's checkbox is checked.
          attachmentContentTextArea.isEnabled = isIncluded
        }
      }

      // Moves the caret to the start so the top of the newly loaded text is visible.
      attachmentContentTextArea.caretPosition = 0
    }
    attachmentCheckBoxList.setCheckBoxListListener { index, value ->
      if (attachmentCheckBoxList.selectedIndex != index) return@setCheckBoxListListener
      attachmentContentTextArea.isEnabled = value
    }
    attachmentContentTextArea.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // Every change goes into the selected wrapper. Loading text on a selection change also
        // fires this, which writes the same text back.
        selectedAttachment?.content = attachmentContentTextArea.text
      }
    })

    // Row 1 is the fixed-height description. Row 2 holds the loader while loading, then the
    // 150-wide list and the editor. With hidemode 3, hidden components take no space.
    add(JBScrollPane(descriptionTextArea), "h 50!, wrap, span, growx")
    add(loaderLabel, "align center, span, h min:300")
    add(attachmentCheckBoxListScrollPane, "w 150!, growy")
    add(attachmentContentTextAreaScrollPane, "wrap, grow")
    add(feedbackIdentitySelectionPanel, "south, span")
  }

  val userEmail: String?
    get() = feedbackIdentitySelectionPanel.userEmail

  val userConsentsToBeContacted: Boolean
    get() = feedbackIdentitySelectionPanel.userConsentsToBeContacted

  var description: String
    get() = descriptionTextArea.text
    set(value) {
      descriptionTextArea.text = value
    }

  private fun populateAttachmentCheckboxList(getAttachments: suspend () -> List<Attachment>, afterPopulate: () -> Unit): Job {
    return launch(Dispatchers.IO) {
      // A failure is logged and treated as having no attachments, so the panel still leaves its
      // loading state.
      val attachments = try {
        getAttachments()
      }
      catch (e: Throwable) {
        logger.warn("Error getting feedback dialog attachments", e)
        emptyList()
      }

      // ModalityState.any lets this run while a modal dialog is showing.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        attachments.map { AttachmentWrapper(it) }.forEach { attachmentWrapper ->
          attachmentCheckBoxList.addItem(
            /* aValue = */ attachmentWrapper,
            /* aText = */ attachmentWrapper.displayText,
            /* aSelected = */ attachmentWrapper.isIncluded,
          )
        }
        // Selecting index 0 fires the selection listener, which fills the editor with the first
        // attachment's text.
        if (attachments.isNotEmpty()) {
          attachmentCheckBoxList.selectedIndex = 0
        }
        loaderLabel.isVisible = false
        attachmentCheckBoxListScrollPane.isVisible = true
        attachmentContentTextAreaScrollPane.isVisible = true
        afterPopulate()
      }
    }
  }

  @VisibleForTesting
  val selectedAttachment: AttachmentWrapper?
    get() {
      val selectedIndex = attachmentCheckBoxList.selectedIndex
      // A negative index means nothing is selected.
      return if (selectedIndex < 0) null else attachmentCheckBoxList.getItemAt(selectedIndex)
    }

  fun doValidate(): List<ValidationInfo> {
    // An empty or whitespace-only description produces a validation error.
    val descriptionTextAreaValidationInfo = if (descriptionTextArea.text.isNullOrBlank()) {
      ValidationInfo(SmlIjBundle.message("aiplugin.feedback.description.validation.message"))
    } else null
    // Null results are dropped, so an empty list means the form is valid.
    return listOfNotNull(feedbackIdentitySelectionPanel.doValidate(), descriptionTextAreaValidationInfo)
  }

  fun doCancelAction() {
    // Stops attachment loading if the dialog is closed before it finishes.
    if (populateAttachmentCheckboxListJob.isActive) {
      populateAttachmentCheckboxListJob.cancel()
    }
  }

  fun getIncludedAttachments(): List<Attachment> {
    return mutableListOf<Attachment>().also { checkedAttachments ->
      for (index in 0..<attachmentCheckBoxList.itemsCount) {
        // Only checked items are kept. For example, three items with the second unchecked yield
        // two attachments, each carrying any edited text.
        attachmentCheckBoxList.getItemAt(index)?.takeIf(attachmentCheckBoxList::isItemSelected)?.apply {
          checkedAttachments.add(toAttachment())
        }
      }
    }
  }
}
