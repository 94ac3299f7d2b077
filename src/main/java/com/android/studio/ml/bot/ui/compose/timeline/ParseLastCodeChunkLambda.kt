/*
 * Turns one streamed code chunk into its final form once the IDE has finished indexing. invoke
 * suspends until smart mode, parses the chunk's text through the receiver's code parser, and turns
 * the parsed actions into chunk actions that go after the chunk's existing ones. It then starts a
 * coroutine on the EDT dispatcher that swaps the slot at index inside the unified markdown chunk
 * for a finished Code chunk. invoke returns without waiting for that swap.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.intellij.openapi.project.DumbService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.code.MimeType
import kotlin.coroutines.CoroutineContext

class ParseLastCodeChunkLambda(
    private val projectProvider: ProjectProvider,
    private val receiver: SmlConversationCollector.InterpreterState.ReceivingResponse,
    private val code: SmlConversation.CodeChunk,
    private val codeChunk: ComposeChunk.Code,
    private val scope: CoroutineScope,
    private val edtDispatcher: CoroutineContext,
    private val currentChunkIndex: Long,
    private val unifiedMarkdownChunk: ComposeChunk.UnifiedMarkdown,
    private val index: Int,
) {
    /**
     * Suspending, so it must be called from a coroutine, and it may stay suspended for as long as
     * indexing lasts.
     */
    suspend operator fun invoke() {
        DumbService.getInstance(projectProvider.project).waitForSmartMode()

        // Parse the code once indexing has finished
        val parsedChunk =
            receiver.codeParser.parseCode(
                code.text,
                code.conversationId,
                code.language,
                projectProvider.project,
                code.metadata,
            )

        // mapNotNull drops any action that toChunkAction maps to null. The cast to ComposeMessage
        // runs once per action, so an empty action list never casts, and a message of another type
        // throws ClassCastException.
        val additionalActions =
            parsedChunk.actions.mapNotNull { action ->
                val message = receiver.message as ComposeMessage
                toChunkAction(action, message, parsedChunk, scope, currentChunkIndex)
            }
        // Existing actions come first, the parsed ones are appended after them
        val finalActions = codeChunk.actions + additionalActions

        // The replacement is launched as its own coroutine on edtDispatcher rather than done
        // inline.
        scope.launch(edtDispatcher) {
            // The same trimIndent text feeds both the fenced block and the diff stats, so the two
            // describe identical content. isFinished = true marks this chunk as final.
            unifiedMarkdownChunk.replaceChunk(
                index = index,
                merged =
                    ComposeChunk.Code(
                        parsedChunk,
                        FencedCodeBlockUtilsCompat.getFencedCodeBlock(
                            parsedChunk.text.trimIndent(),
                            parsedChunk.language?.let { MimeType(it.mimeType) },
                        ),
                        finalActions,
                        isFinished = true,
                        codeDiffStats =
                            receiver.calculateDiffMetadata(
                                parsedChunk.text.trimIndent(),
                                parsedChunk.language,
                            ),
                        messageId = receiver.message.id,
                        metadata = parsedChunk.metadata,
                    ),
            )
        }
    }
}
