/*
 * Builds test-tag strings for the trajectory UI, grouped by screen area in nested objects. Each
 * function appends its argument to a fixed dotted prefix, so a tag is unique only while the key,
 * index or id passed in is unique within its area.
 */
package com.google.studiobot.ui

/** Test tags of the trajectory UI's parts, so UI tests can find them. */
object LayoutTags {
  object Timeline {
    object Content {
      object History {
        fun userQuery(key: String) = "timeline.history.userQuery.$key"

        /**
         * Unlike the other functions, this wraps the tag in ThoughtTags instead of returning a
         * plain string; index 2 gives the text timeline.history.thought.2.
         */
        fun thoughtWithIndex(index: Int) = com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags("timeline.history.thought.$index")

        fun imageAttachment(id: Int) = "timeline.history.imageAttachment.$id"
      }

      object QueryBox {
        /**
         * The history's attachment tag takes an Int id and this one takes a String under another
         * prefix, so the same image gets different tags in the two places.
         */
        fun imageAttachment(id: String) = "queryBox.imageAttachment.$id"

        fun removeImageAttachmentButton(id: String) = "queryBox.imageAttachment.remove.$id"

        fun removeInlineReferenceButton(text: String) = "queryBox.inlineReference.remove.$text"
      }
    }
  }

  object TopBar {
    object RecentPopup {
      fun item(id: String) = "topBar.recent.item.$id"

      fun renameButton(id: String) = "topBar.recent.rename.$id"

      fun openInNewTabButton(id: String) = "topBar.recent.openInNewTab.$id"

      fun deleteButton(id: String) = "topBar.recent.delete.$id"

      fun renameTextField(id: String) = "topBar.recent.renameField.$id"

      fun renameSaveButton(id: String) = "topBar.recent.renameSave.$id"

      fun renameCancelButton(id: String) = "topBar.recent.renameCancel.$id"
    }
  }
}
