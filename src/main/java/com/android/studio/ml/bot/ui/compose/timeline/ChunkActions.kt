package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The button under a code block of [message] that does [action] with [chunk]'s code; null for actions that
 * have no button. [chunkIndex] is the position of the code block among the message's code blocks.
 */
fun toChunkAction(
  action: CodeBlockAction,
  message: ComposeMessage,
  chunk: SmlConversation.CodeChunk,
  scope: CoroutineScope,
  chunkIndex: Long = 0,
): ChunkAction? {
  val citations = { message.getCitationsForCode(chunk.text) }
  val integrationMetadata = { message.getCodeBlockIntegrationMetadata() }
  return when (action) {
    CodeBlockAction.INSERT_AT_CURSOR -> ChunkAction.InsertAtCursor(chunk, scope, citations)
    CodeBlockAction.NEW_FILE -> ChunkAction.InsertIntoNewFile(chunk, scope, citations)
    CodeBlockAction.SCRATCH_FILE -> ChunkAction.ScratchFile(chunk, scope)
    CodeBlockAction.ADD_DEPENDENCIES -> ChunkAction.InsertDependencies(chunk)
    CodeBlockAction.INSERT_MANIFEST -> ChunkAction.InsertManifest(chunk)
    CodeBlockAction.INSERT_RESOURCES -> ChunkAction.InsertResources(chunk)
    CodeBlockAction.MERGE_SUGGESTION -> ChunkAction.MergeSuggestion(chunk, JvmCodeMerger(), docsOnly = false)
    CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY -> ChunkAction.MergeSuggestion(chunk, JvmCodeMerger(), docsOnly = true)
    CodeBlockAction.APPLY_CHANGES -> ChunkAction.ApplyChanges(chunk, scope, chunkIndex, integrationMetadata)
    CodeBlockAction.ACCEPT_CHANGES -> ChunkAction.AcceptChanges(chunk, scope, chunkIndex, integrationMetadata)
  }
}

/** Tool calls whose progress the chat shows in another form: the plan tool, while plan steps are shown. */
fun shouldHideToolCall(toolName: String): Boolean =
  toolName == PLAN_TOOL_NAME && StudioBotFlags.getInstance().isTlDrModeEnabled

private const val PLAN_TOOL_NAME = "plan"
