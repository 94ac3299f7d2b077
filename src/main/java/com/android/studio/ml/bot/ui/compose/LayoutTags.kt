/*
 * Builds the string test tags of the chat's screens. The nested objects mirror the layout, so a
 * tag's path in code mostly matches its dotted string. Rows, chunks, attachments and model rows
 * vary per instance. For those, a small class takes an index or name and puts it into each tag,
 * giving one property per part, such as root, title or a button.
 */
package com.android.studio.ml.bot.ui.compose

/** Test tags of the chat's screens, for UI tests to find their parts. */
object LayoutTags {
  object Onboarding {
    object Aida {
      object Simplified {
        object Page1 {
          fun bulletIcon(index: Int): String = "chat.onboarding.aida.simplified.page1.bullet.$index.icon"

          fun bulletText(index: Int): String = "chat.onboarding.aida.simplified.page1.bullet.$index.text"
        }
      }
    }
  }

  object RecentChats {
    object Content {
      /** The "New Chat" row at [index] of the recent-chats list. */
      class NewChatItem private constructor(val index: Int) {
        val root: String = "chat.recentChats.content.newChat.$index.root"
        val title: String = "chat.recentChats.content.newChat.$index.title"
        val subtitle: String = "chat.recentChats.content.newChat.$index.subtitle"

        companion object {
          fun withIndex(index: Int): NewChatItem = NewChatItem(index)
        }
      }

      /** The row of a chat session at [index] of the recent-chats list. */
      class ChatSessionItem private constructor(val index: Int) {
        val root: String = "chat.recentChats.content.session.$index.root"
        val title: String = "chat.recentChats.content.session.$index.title"
        val subtitle: String = "chat.recentChats.content.session.$index.subtitle"
        val deleteButton: String = "chat.recentChats.content.session.$index.deleteButton"

        companion object {
          fun withIndex(index: Int): ChatSessionItem = ChatSessionItem(index)
        }
      }
    }
  }
  object Timeline {
    object Content {
      object EmptyState {
        /** A part of the empty chat with a Markdown text. */
        class MarkdownPart(name: String) {
          val root: String = "chat.timeline.content.emptyState.$name.root"
          val markdown: String = "chat.timeline.content.emptyState.$name.markdown"
        }

        /**
         * Fixed parts of the empty state, created once. For example, tipsCard.root is
         * "chat.timeline.content.emptyState.tipsCard.root".
         */
        val announcementCard = MarkdownPart("announcementCard")
        val tipsCard = MarkdownPart("tipsCard")
        val informationMessage = MarkdownPart("informationMessage")
        val emptyStateBanner = MarkdownPart("emptyStateBanner")

        /** The suggested query at [index]. */
        class SampleQuery(index: Int) {
          // The index is joined to the name without a dot, and root has no ".root" suffix. For
          // index 3 it is "chat.timeline.content.emptyState.sampleQuery3", and queryText adds
          // ".text".
          val root: String = "chat.timeline.content.emptyState.sampleQuery$index"
          val queryText: String = "chat.timeline.content.emptyState.sampleQuery$index.text"
        }

        fun sampleQueryWithIndex(index: Int): SampleQuery = SampleQuery(index)
      }

      object QueryHistoryPopup {
        /** The history entry at [index] of the query-history popup. */
        class HistoryEntry(index: Int) {
          val root: String = "chat.timeline.content.queryHistoryPopup.entry.$index.root"
          val queryText: String = "chat.timeline.content.queryHistoryPopup.entry.$index.queryText"
        }
      }

      object History {
        object Message {
          /** The chunk at [index] of the message at [messageIndex]. */
          class ChunkWithIndex(val messageIndex: Int, val index: Int) {
            /**
             * For message 1, chunk 0, this gives
             * "chat.timeline.content.history.message.1.chunk.0", and every part of the chunk hangs
             * off it.
             */
            private val prefix = "chat.timeline.content.history.message.$messageIndex.chunk.$index"

            /** A tool call's card. */
            val toolCall: ToolCall get() = ToolCall(prefix)

            class ToolCall(prefix: String) {
              val root: String = "$prefix.toolCall.root"
              // The buttons sit under the tool call's prefix, for example
              // "...chunk.0.toolCall.acceptButton".
              val acceptVerbs: AcceptVerbs = AcceptVerbs("$prefix.toolCall")

              /** The Accept, Reject and auto-accept buttons of a tool call waiting for approval. */
              class AcceptVerbs(prefix: String) {
                val acceptButton: String = "$prefix.acceptButton"
                val rejectButton: String = "$prefix.rejectButton"
                val autoAcceptButton: String = "$prefix.autoAcceptButton"
              }
            }
          }
        }
      }

      object QueryBox {
        object ActionsBar {
          object Attachments {
            fun imageWithIndex(index: Int): ImageAttachment = ImageAttachment(index)

            /** The image attachment at [index] of the query box. */
            class ImageAttachment(val index: Int) {
              private val prefix = "chat.timeline.content.queryBox.actionsBar.attachments.image.$index"
              val root: String = "$prefix.root"
              val removeButton: String = "$prefix.removeButton"
              val loadedImage: String = "$prefix.loadedImage"
              val loadingIndicator: String = "$prefix.loadingIndicator"
            }
          }
        }

        object ModelPicker {
          object Dialog {
            class ModelRow(modelName: String, isActiveModel: Boolean) {
              /**
               * The active model gets ".active" before ".root". Model "m" gives
               * "...dialog.model.m.active.root" when active and "...dialog.model.m.root"
               * otherwise.
               */
              val root: String = "chat.timeline.content.queryBox.modelPicker.dialog.model.$modelName${if (isActiveModel) ".active" else ""}.root"
            }

            class HeaderRow(providerName: String) {
              val root: String = "chat.timeline.content.queryBox.modelPicker.dialog.header.$providerName.root"
            }

            class CallbackRow(providerClass: String?) {
              /**
               * A null providerClass goes into the template as the text "null", giving
               * "...dialog.callback.null.root".
               */
              private val prefix = "chat.timeline.content.queryBox.modelPicker.dialog.callback.$providerClass"
              val root: String = "$prefix.root"
              val label: String = "$prefix.label"
            }
          }
        }

        object OptionsButton {
          object OptionsDialog {
            class AutoApproveToggle(index: Int) {
              /**
               * For index 0, root is
               * "chat.timeline.content.optionsButton.optionsDialog.autoApproveToggle.0.root".
               */
              val root: String = "chat.timeline.content.optionsButton.optionsDialog.autoApproveToggle.$index.root"
            }
          }
        }
      }
    }
  }
}
