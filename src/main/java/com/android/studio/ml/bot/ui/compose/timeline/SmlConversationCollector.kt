/*
 * Turns a stream of SmlConversation events into ComposeMessage objects for a chat timeline. A
 * Request emits a user question and then an empty bot response through a rendezvous channel, and
 * switches currentState to ReceivingResponse. Each later response chunk is mapped to a
 * ComposeChunk and appended on the EDT, either into the current plan step or into the response.
 * Adjacent markdown and code pieces are folded into one UnifiedMarkdown that keeps a running raw
 * markdown string. EndOfMessage joins the append jobs, attaches feedback and actions, marks the
 * response complete and returns to Idle.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlConversation.CitationsChunk
import com.android.studio.ml.SmlConversation.ErrorChunk
import com.android.studio.ml.SmlConversation.ToolCallResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.parse.BotCodeParser
import com.android.studio.ml.bot.parse.BotCodeParserImpl
import com.android.studio.ml.bot.ui.compose.FencedCodeBlockUtilsCompat
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.ActiveThought
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.Code
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.CodeDiffStats
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.CompletedThought
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.Markdown
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.PlanComments
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.Text
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.ThoughtSection
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.ToolCall
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.UnifiedMarkdown
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage.BotResponse
import com.android.studio.ml.bot.ui.compose.timeline.messages.PlanStepChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.StepState
import com.android.tools.adtui.compose.defaultMarkdownProcessors
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.RestoredToolHandlerFactory
import com.google.aiplugin.agents.tools.argKlass
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.studiobot.agentsdk.tools.ReflectionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.code.MimeType as JewelMimeType
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

/**
 * Holds at most one in-flight response, in currentState. Every append runs as a job in scope on
 * edtDispatcher and is tracked in chunkProcessingJobs, so completion and reset can wait for it or
 * cancel it. The avatar, model provider class and time lambdas are called each time a question,
 * response or thought timer needs them.
 */
class SmlConversationCollector(
  /** Provides the icon for the current user. */
  private val userAvatarProvider: () -> ImageBitmap,

  private val codeParser: BotCodeParser = BotCodeParserImpl(),
  shouldStripLinks: () -> Boolean = { ActiveModelProvider.getInstance().currentOrNull()?.model?.config()?.linksSanitized?.not() ?: false },
  private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
  private val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  private val codeParsingDispatcher: CoroutineDispatcher =
    service<CodeParsingThreadProvider>().codeParsingSingleThreadDispatcher,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher + CoroutineName("SmlConversationCollector")),
  private val activeModelProviderClass: () -> String? = { ChatModelManager.getInstance().currentChatModelOrDefault?.config()?.providerClass},
  private val timeProvider: () -> Long = { System.currentTimeMillis() },
  private val forceShowThoughts: Boolean = false,
) : ConversationCollector {

  // Either Idle or ReceivingResponse; the collector's currentState setter mirrors which one it is
  // into isBusyReceiving.
  sealed interface InterpreterState {
    /**
     * No response is in flight; response chunks other than errors are dropped in this state.
     */
    object Idle : InterpreterState
    /**
     * Per-response state, created by preemptivelyEmitMessageForResponse and discarded when the
     * message completes. It owns the BotResponse, the active plan step and the thought timer. The
     * chunk appends and replacements made by its own methods run on edtDispatcher, while code
     * parsing is started on codeParsingDispatcher.
     */
    class ReceivingResponse(
      val message: BotResponse,
      internal val codeParser: BotCodeParser,
      private val markdownProcessor: MarkdownProcessor,
      private val edtDispatcher: CoroutineContext,
      private val codeParsingDispatcher: CoroutineDispatcher,
      private val pathTracker: PathTrackerV1,
      private val timeProvider: () -> Long,
      private val forceShowThoughts: Boolean = false,
    ) : InterpreterState {
      /**
       * Plan step that is currently receiving chunks, or null. While it is set, appendChunk routes
       * most chunks into it instead of the message, and addToolCallResponse searches it first.
       */
      val currentPlanStepChunk: MutableStateFlow<PlanStepChunk?> = MutableStateFlow(null)
      /**
       * Set by an ActiveThought when no timer is running, and cleared only when finalizeThought
       * turns the thought into a CompletedThought; the difference between start and end gives the
       * thinking time.
       */
      private var thinkingStartTime: Long? = null

      val hasPlanStepChunk
        get() = currentPlanStepChunk.value != null

      /**
       * Does nothing when no plan step is active. The notification goes into the step's own list,
       * not into the message.
       */
      fun addNotificationToPlanStep(notification: String) {
        currentPlanStepChunk.value?.notifications?.add(notification)
      }

      /**
       * Marks the active step Done and always resets currentPlanStepChunk to null, so later chunks
       * go back to the message. With no active step, the value simply stays null.
       */
      fun completePlanStep() {
        currentPlanStepChunk.update { currentPlanStep ->
          if (currentPlanStep != null) {
            currentPlanStep.state?.value = StepState.Done
            null
          } else {
            null
          }
        }
      }

      /**
       * Same as completePlanStep, but marks the step Cancelled; it is called when an ErrorChunk
       * arrives while the isTlDrModeEnabled flag is on.
       */
      fun cancelPlanStep() {
        currentPlanStepChunk.update { currentPlanStep ->
          if (currentPlanStep != null) {
            currentPlanStep.state?.value = StepState.Cancelled
            null
          } else {
            null
          }
        }
      }

      /**
       * Changes only the description state of the active step; the call is ignored when no step is
       * active.
       */
      fun editPlanChunk(description: String) {
        currentPlanStepChunk.value?.description?.apply {
          value = description
        }
      }

      /**
       * Logs an error and returns when the isTlDrModeEnabled flag is off. Otherwise the step
       * becomes current before the EDT append runs, so any appendChunk call made in the meantime
       * already targets it.
       */
      suspend fun initializePlanChunk(planStep: PlanStep, projectProvider: ProjectProvider) {
        if (!StudioBotFlags.getInstance().isTlDrModeEnabled) {
          Logger.getInstance(ReceivingResponse::class.java).error("Unexpected request to initialize plan chunk when TLDR mode flag is disabled.")
          return
        }
        val planStepChunk = PlanStepChunk.fromStep(planStep, projectProvider, message.id)
        currentPlanStepChunk.value = planStepChunk

        withContext(edtDispatcher) {
          message.appendChunk(planStepChunk)
        }
      }

      /**
       * Runs on the EDT. Looks for the ToolCall with the chunk's toolCallId, first in the active
       * plan step and then in the message. The first container with exactly one match has that
       * call replaced by a copy that carries the response, and that container is returned. Returns
       * null when no container has a single match, for example an unknown id or an id that appears
       * twice; the response is then dropped.
       */
      suspend fun addToolCallResponse(
        chunk: ToolCallResponseChunk,
        projectProvider: ProjectProvider,
      ): ChunkContainer? = withContext(edtDispatcher) {
        listOfNotNull(currentPlanStepChunk.value, message).firstOrNull { chunkContainer ->
          val matchingToolCall =
            chunkContainer.chunks.singleOrNull { it is ToolCall<*> && it.toolCallId == chunk.toolCallId } as? ToolCall<*>
          if (matchingToolCall != null) {
            addResponse(
              matchingToolCall,
              chunk.response,
              chunk.responseMimeType,
              chunk.image,
              chunk.fileChanges,
            ).let { newChunk ->
              chunkContainer.replaceChunk(matchingToolCall, newChunk)
              // Re-scans the replacement with pathTracker, since it now carries the response and
              // file changes that the original call lacked.
              pathTracker.recognizePaths(projectProvider, newChunk)
            }
          }

          // The predicate's result decides whether firstOrNull stops at this container.
          matchingToolCall != null
        }
      }

      /**
       * Picks the target container and returns the launched append job; the collector adds most of
       * these jobs to chunkProcessingJobs so that completion can join them.
       */
      fun appendChunk(chunk: ComposeChunk, scope: CoroutineScope, projectProvider: ProjectProvider): Job {
        // Ask user prompts are always added to the main message, never to the current plan step.
        val currentChunkContainer =
          if (chunk is ToolCall<*> && chunk.tool.name == "ask_user")
            message
          else
            currentPlanStepChunk.value ?: message
        return appendChunkToChunkContainer(
          chunk,
          scope,
          projectProvider,
          currentChunkContainer,
        )
      }

      /**
       * Launched on edtDispatcher in the given scope. Steps, in order: register paths; handle
       * thoughts by merging or finalizing; append non-text chunks as they are; fold markdown and
       * code into the container's last UnifiedMarkdown.
       */
      private fun appendChunkToChunkContainer(
        chunk: ComposeChunk,
        scope: CoroutineScope,
        projectProvider: ProjectProvider,
        chunkContainer: ChunkContainer,
      ) = scope.launch(edtDispatcher) {
        pathTracker.recognizePaths(projectProvider, chunk)
        // Thought handling is active only with the flag or forceShowThoughts. Otherwise
        // processSmlChunkOrNull never produces ActiveThought chunks, and no thought is pending to
        // finalize.
        if (forceShowThoughts || StudioBotFlags.getInstance().isShowThoughts) {
          if (chunk is ActiveThought) {
            if (thinkingStartTime == null) {
              thinkingStartTime = timeProvider()
            }
            // Consecutive thoughts share one ActiveThought chunk. A piece with the same header
            // extends the last section's text, and a new header adds a section. For example,
            // sections [Plan: "a"] plus incoming (Plan, "b") give [Plan: "ab"], while incoming
            // (Check, "c") gives [Plan: "a", Check: "c"].
            val lastChunk = chunkContainer.chunks.lastOrNull()
            if (lastChunk is ActiveThought) {
              val lastSection = lastChunk.sections.lastOrNull()
              // first() relies on the incoming thought having a section; processSmlChunkOrNull
              // builds every ActiveThought with exactly one.
              val incomingSection = chunk.sections.first()
              if (lastSection != null && lastSection.header == incomingSection.header) {
                // Combine sections.
                lastSection.text.apply { value = value + incomingSection.text.value }
              } else {
                // Start a new section.
                lastChunk.sections += incomingSection
              }
              // The incoming chunk is absorbed into the existing thought and is never appended
              // itself.
              return@launch
            }
          } else {
            // Any non-thought chunk closes a pending thought first, so the CompletedThought sits
            // before the new chunk.
            finalizeThought(chunkContainer)
          }
        }
        if (
          chunk !is Code &&
          chunk !is Text &&
          chunk !is Markdown &&
          chunk !is UnifiedMarkdown
        ) {
          // For all chunks that aren't [Markdown] or [Code], add them without restrictions
          chunkContainer.appendChunk(chunk)
          return@launch
        }
        // Appends an empty UnifiedMarkdown when the container's last chunk is something else. Text
        // that follows a tool call or citation therefore starts a new unified block instead of
        // extending an older one.
        val unifiedMarkdownChunk = getOrCreateLastUnifiedMarkdownChunk(chunkContainer)
        // The unified raw markdown always ends with its last Markdown child's rawMarkdown, because
        // every path that adds or merges a Markdown child appends exactly that text; removeSuffix
        // depends on this. For example, raw "Intro Hel" with last child "Hel" becomes "Intro "
        // followed by whatever text mergeMarkdownChunks returns for "Hel" and the next piece.
        if (shouldMergeMarkdownChunks(unifiedMarkdownChunk, chunk)) {
          // The last chunk is markdown and the new chunk is markdown, so we're
          // combining markdowns
          // into a single chunk
          val prevChunkIndex = unifiedMarkdownChunk.chunks.lastIndex
          val prevChunk = unifiedMarkdownChunk.chunks[prevChunkIndex] as Markdown
          val newChunk = chunk as Markdown
          val mergedMarkdownChunk = mergeMarkdownChunks(prevChunk, newChunk, projectProvider)
          // The child list is changed in place. The unified chunk itself is then swapped for a new
          // instance that holds the same list, with recomputed raw markdown and blocks.
          unifiedMarkdownChunk.replaceChunk(prevChunkIndex, mergedMarkdownChunk)
          val newRawMarkdown =
            unifiedMarkdownChunk.rawMarkdown.removeSuffix(prevChunk.rawMarkdown) + mergedMarkdownChunk.rawMarkdown
          replaceUnifiedMarkdownChunkWithNewMarkdown(
            unifiedMarkdownChunk,
            newRawMarkdown,
            mergedMarkdownChunk.metadata,
            { oldChunk, replacement -> chunkContainer.replaceChunk(oldChunk, replacement) },
          )
        } else if (shouldMergeCodeChunks(unifiedMarkdownChunk, chunk)) {
          // The last chunk is code and the new chunk is code, so we're combining
          // code into a single chunk
          val prevChunkIndex = unifiedMarkdownChunk.chunks.lastIndex
          // Code pieces merge when shouldMergeCodeChunks allows it. The code block opened for the
          // first piece is still open, so only the new text is appended to the raw markdown.
          val prevChunk = unifiedMarkdownChunk.chunks[prevChunkIndex] as Code
          val newChunk = chunk as Code
          val mergedCodeChunk = mergeCodeChunks(prevChunk, newChunk)
          unifiedMarkdownChunk.replaceChunk(prevChunkIndex, mergedCodeChunk)
          // Appends only the new piece's text, because the raw markdown already holds the earlier
          // pieces. For example, raw ending in "fun a" plus "() {}" ends in "fun a() {}".
          val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + chunk.code.text
          replaceUnifiedMarkdownChunkWithNewMarkdown(
            unifiedMarkdownChunk,
            newRawMarkdown,
            mergedCodeChunk.metadata,
            { oldChunk, replacement -> chunkContainer.replaceChunk(oldChunk, replacement) },
          )
        } else {
          // New chunks are markdown or code, but the rules for merging don't
          // apply
          // The last chunk might be code, so we need to parse and add actions
          parseLastCodeChunkAndAddActionsIfNeeded(
            unifiedMarkdownChunk,
            scope,
            edtDispatcher,
            codeParsingDispatcher,
            projectProvider,
          )

          // Reached for Markdown after Code, for Code after Markdown, for Code after Code in a
          // different specified language, and for Text and UnifiedMarkdown. A trailing code block,
          // if there is one, was queued for parsing just above, since it can no longer grow.
          if (chunk is Markdown) {
            processNewMarkdownChunk(
              unifiedMarkdownChunk,
              chunk,
              projectProvider,
              { oldChunk, replacement -> chunkContainer.replaceChunk(oldChunk, replacement) },
            )
          } else if (chunk is Code) {
            processNewCodeChunk(
              unifiedMarkdownChunk,
              chunk,
              { oldChunk, replacement -> chunkContainer.replaceChunk(oldChunk, replacement) },
            )
          } else {
            // Text and UnifiedMarkdown chunks go to the container itself, after the
            // UnifiedMarkdown that getOrCreateLastUnifiedMarkdownChunk may have just created.
            chunkContainer.appendChunk(chunk)
          }
        }
      }

      /**
       * Builds a copy of the call that keeps the id, tool, handler, args, message id and metadata.
       * It replaces the response, MIME type, image and file changes wholesale, so file changes
       * already on the call are not kept.
       */
      private fun <Args> addResponse(
        toolCall: ToolCall<Args>,
        newResponse: Response?,
        newResponseMimeType: MimeType?,
        newImage: ImageAttachment?,
        fileChanges: List<FileChange>,
      ): ToolCall<Args> =
        ToolCall(
          toolCall.toolCallId,
          toolCall.tool,
          toolCall.toolHandler,
          toolCall.args,
          toolCall.parsedArgs,
          newResponse,
          newResponseMimeType,
          newImage,
          fileChanges,
          toolCall.messageId,
          toolCall.metadata,
        )

      /**
       * Runs on the EDT. Finalizes a pending thought in the active plan step or, if there is none,
       * in the message. Then it queues parsing of the last code block of the message's last
       * UnifiedMarkdown and clears inProgress. The given SmlMetadata, when present, replaces the
       * thought's own metadata.
       */
      suspend fun markCompleted(
        scope: CoroutineScope,
        projectProvider: ProjectProvider,
        metadata: SmlMetadata? = null,
      ) {
        withContext(edtDispatcher) {
          // Finalize any pending thought, using the given metadata when present
          (currentPlanStepChunk.value ?: message).also { finalizeThought(it, metadata) }
          val lastUnifiedMarkdownChunk = message.chunks.filterIsInstance<UnifiedMarkdown>().lastOrNull()
          if (lastUnifiedMarkdownChunk != null) {
            parseLastCodeChunkAndAddActionsIfNeeded(
              lastUnifiedMarkdownChunk,
              scope,
              edtDispatcher,
              codeParsingDispatcher,
              projectProvider,
            )
          }
          message.inProgress.value = false
        }
      }

      /**
       * Acts only when the container's last chunk is an ActiveThought and a start time is
       * recorded. The CompletedThought takes a snapshot of the sections. For example, a start of
       * 1000 and a current time of 4500 give a thinkingTime of 3500, in timeProvider's units.
       */
      private fun finalizeThought(container: ChunkContainer, metadata: SmlMetadata? = null) {
        val currentThought = container.chunks.lastOrNull() as? ActiveThought
        currentThought?.let {
          val actualThinkingStartTime = thinkingStartTime
          if (actualThinkingStartTime != null) {
            val thinkingTime = timeProvider() - actualThinkingStartTime
            container.replaceChunk(currentThought, CompletedThought(
              thinkingTime,
              currentThought.sections.toList(),
              currentThought.messageId,
              metadata ?: currentThought.metadata,
            ))
            // Cleared so that the next thought starts a fresh timer.
            thinkingStartTime = null
          }
        }
      }

      /**
       * Ensures the container ends with a UnifiedMarkdown. A new block starts with empty raw
       * markdown, no blocks, the response's message id and SmlMetadata.NONE.
       */
      private fun getOrCreateLastUnifiedMarkdownChunk(chunkContainer: ChunkContainer): UnifiedMarkdown {
        if(chunkContainer.chunks.lastOrNull() !is UnifiedMarkdown) {
          val newUnifiedMarkdownChunk = UnifiedMarkdown(
            mutableStateListOf(),
            "",
            emptyList(),
            message.id,
            SmlMetadata.NONE
          )
          chunkContainer.appendChunk(newUnifiedMarkdownChunk)
        }

        val lastChunk = chunkContainer.chunks.lastOrNull()
        require(lastChunk is UnifiedMarkdown)
        return lastChunk
      }

      /**
       * Determines whether two chunks of markdown should be merged into a single chunk.
       *
       * Two chunks of markdown should be merged if:
       * 1. The last chunk in the unified markdown is a Markdown chunk
       * 2. The new chunk is a Markdown chunk
       */
      private fun shouldMergeMarkdownChunks(
        unifiedMarkdownChunk: UnifiedMarkdown,
        chunk: ComposeChunk,
      ): Boolean {
        // An empty child list means no merge, so the first Markdown piece of a block goes through
        // processNewMarkdownChunk.
        return unifiedMarkdownChunk.chunks.isNotEmpty() &&
               unifiedMarkdownChunk.chunks.last() is Markdown &&
               chunk is Markdown
      }

      /**
       * Determines if two code chunks should be merged into a single chunk.
       *
       * @return true if:
       *         1. The last chunk is a Code chunk AND
       *         2. The new chunk is a Code chunk AND
       *         3. Either:
       *            * At least one of the chunks has an unspecified language (null or MimeType.UNKNOWN), OR
       *            * Both chunks have the same specified language
       *         false if:
       *         1. The last chunk is not a Code chunk OR
       *         2. The new chunk is not a Code chunk OR
       *         3. Both chunks have specified languages that don't match
       */
      private fun shouldMergeCodeChunks(
        unifiedMarkdownChunk: UnifiedMarkdown,
        chunk: ComposeChunk,
      ): Boolean {
        // An empty block never merges; its first Code piece goes through processNewCodeChunk,
        // which starts a code block.
        if (unifiedMarkdownChunk.chunks.isEmpty()) return false
        val prevChunk = unifiedMarkdownChunk.chunks.last()

        // Check if both chunks are Code type
        if (prevChunk !is Code || chunk !is Code) return false

        // If either language is null or unknown, merge the chunks
        if (prevChunk.code.language.isUnspecified() || chunk.code.language.isUnspecified()) return true

        // Both languages are specified, check if they match
        return prevChunk.code.language == chunk.code.language

      }

      /**
       * Treats null and UNKNOWN alike. A Kotlin piece followed by an unlabelled piece therefore
       * merges, and the merged chunk keeps the earlier piece's language, because mergeCodeChunks
       * copies from prev.
       */
      private fun MimeType?.isUnspecified() = this == null || this == MimeType.UNKNOWN

      /**
       * Re-parses the whole merged text into blocks instead of adding to the old blocks. The
       * result keeps the first piece's message id and takes the second piece's metadata.
       */
      private fun mergeMarkdownChunks(
        prev: Markdown,
        next: Markdown,
        projectProvider: ProjectProvider,
      ): Markdown {
        val newRawMarkdownChunk =
          linkifyMarkdown(prev.rawMarkdown, next.rawMarkdown, project = projectProvider.project, pathTracker = pathTracker)
        return Markdown(
          newRawMarkdownChunk,
          markdownProcessor.processMarkdownDocument(newRawMarkdownChunk),
          prev.messageId,
          next.metadata,
          emptyList(),
        )
      }

      /**
       * Concatenates the raw text, then rebuilds the fenced block and the diff stats from the
       * whole merged text, so a DIFF block's stats cover every piece so far. Other fields, such as
       * actions and metadata, come from prev.
       */
      private fun mergeCodeChunks(
        prev: Code,
        next: Code,
      ): Code {
        val mergedCode = prev.code.text + next.code.text
        val newCodeChunk = prev.code.copy(text = mergedCode)
        return prev.copy(
          code = newCodeChunk,
          markdownBlock =
            FencedCodeBlockUtilsCompat.getFencedCodeBlock(
              mergedCode,
              prev.code.language?.let { JewelMimeType(it.mimeType) },
            ),
          codeDiffStats = calculateDiffMetadata(mergedCode, prev.code.language)
        )
      }

      /**
       * Returns null unless the language is DIFF. Counts lines that start with a single "+" or "-"
       * and skips the "+++" and "---" headers. For example, "--- a/X", "+++ b/X", "-old", "+new",
       * "+more" give 2 added and 1 deleted. The file name falls back to "Diff" when
       * extractFilenameFromDiff finds none.
       */
      internal fun calculateDiffMetadata(string: String, mimeType: MimeType?): CodeDiffStats? {
        if (mimeType == null || mimeType != MimeType.DIFF) return null

        var linesAdded = 0
        var linesDeleted = 0

        string.lines().forEach { line ->
          when {
            line.startsWith("+") && !line.startsWith("+++") -> linesAdded += 1
            line.startsWith("-") && !line.startsWith("---") -> linesDeleted += 1
          }
        }

        // Extract filename from diff headers using a common helper function
        val filename = string.extractFilenameFromDiff() ?: "Diff"

        return CodeDiffStats(
          fileName = filename,
          addedLines = linesAdded,
          deletedLines = linesDeleted,
        )
      }

      /**
       * Skipped when the block does not end in Code, or when the system property
       * studiobot.disable.code.actions.override reads as true; an unset property gives false.
       * Otherwise it captures the index and the code now, and runs ParseLastCodeChunkLambda on
       * codeParsingDispatcher in the given scope.
       */
      private fun parseLastCodeChunkAndAddActionsIfNeeded(
        unifiedMarkdownChunk: UnifiedMarkdown,
        scope: CoroutineScope,
        edtDispatcher: CoroutineContext,
        codeParsingDispatcher: CoroutineDispatcher,
        projectProvider: ProjectProvider
      ) {
        // Only parse when the last chunk is a code chunk and code actions aren't disabled.
        if (unifiedMarkdownChunk.chunks.isNotEmpty() &&
            unifiedMarkdownChunk.chunks.last() is Code &&
            !System.getProperty("studiobot.disable.code.actions.override").toBoolean()) {
          val lastChunkIndex = unifiedMarkdownChunk.chunks.lastIndex
          val lastCodeChunk = unifiedMarkdownChunk.chunks[lastChunkIndex] as Code
          val newCode = lastCodeChunk.code
          // Zero-based position of this code piece among the block's Code children. For example,
          // children [Markdown, Code, Markdown, Code] give 1.
          val currentChunkIndex =  unifiedMarkdownChunk.chunks.count { it is Code }.toLong() - 1
          scope.launch(codeParsingDispatcher) {
            ParseLastCodeChunkLambda(
              projectProvider,
              this@ReceivingResponse,
              newCode,
              lastCodeChunk,
              scope,
              edtDispatcher,
              currentChunkIndex,
              unifiedMarkdownChunk,
              lastChunkIndex,
            )()
          }
        }
      }

      /**
       * The new instance reuses the same child list. Only the raw markdown, the parsed blocks and
       * the metadata change, and the message id is always the response's.
       */
      private fun replaceUnifiedMarkdownChunkWithNewMarkdown(
        unifiedMarkdownChunk: UnifiedMarkdown,
        newRawMarkdown: String,
        metadata: SmlMetadata,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit,
      ) {
        onReplaceChunk(
          unifiedMarkdownChunk,
          UnifiedMarkdown(
            unifiedMarkdownChunk.chunks,
            newRawMarkdown,
            markdownProcessor.processMarkdownDocument(newRawMarkdown),
            message.id,
            metadata,
          ),
        )
      }

      /**
       * Linkifies the piece before storing it, so the stored child and the unified raw text carry
       * the same text, which the removeSuffix step of a later merge depends on.
       */
      private fun processNewMarkdownChunk(
        unifiedMarkdownChunk: UnifiedMarkdown,
        chunk: Markdown,
        projectProvider: ProjectProvider,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit
      ) {
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        val newMarkdownChunk =
          linkifyMarkdown(chunk.rawMarkdown, project = projectProvider.project, pathTracker = pathTracker)
        val newChunk =
          chunk.copy(
            rawMarkdown = newMarkdownChunk,
            markdownBlocks = markdownProcessor.processMarkdownDocument(newMarkdownChunk),
          )
        // A Markdown last child cannot reach this point, because shouldMergeMarkdownChunks would
        // have merged it.
        when (lastChunk) {
          null -> {
            // lastChunk is null, we have to create the unified markdown chunk
            val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + newMarkdownChunk
            unifiedMarkdownChunk.addChunk(newChunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(
              unifiedMarkdownChunk,
              newRawMarkdown,
              newChunk.metadata,
              onReplaceChunk,
            )
          }
          is Code -> {
            // lastChunk is code, new chunk is markdown, so we need to close the code block
            val endCodeBlock = codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown)
            // The closing text from codeBlockEndMarkdown goes between the open code text and the
            // new paragraph, so the paragraph is not rendered as code.
            val newRawMarkdown = unifiedMarkdownChunk.rawMarkdown + endCodeBlock + newMarkdownChunk
            unifiedMarkdownChunk.addChunk(newChunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(
              unifiedMarkdownChunk,
              newRawMarkdown,
              newChunk.metadata,
              onReplaceChunk,
            )
          }
          else -> {}
        }
      }

      /**
       * When the last child is Code in the same or an unspecified language, the piece was already
       * merged by shouldMergeCodeChunks. The Code branch here therefore only sees two different
       * specified languages, and it closes the old block before opening a new one.
       */
      private fun processNewCodeChunk(
        unifiedMarkdownChunk: UnifiedMarkdown,
        chunk: Code,
        onReplaceChunk: (ComposeChunk, ComposeChunk) -> Unit,
      ) {
        val lastChunk = unifiedMarkdownChunk.chunks.lastOrNull()
        when (lastChunk) {
          null, is Markdown -> {
            // lastChunk is null or markdown, so we start a new code block
            val newRawMarkdown =
              unifiedMarkdownChunk.rawMarkdown + codeBlockStartMarkdown(chunk) + chunk.code.text
            unifiedMarkdownChunk.addChunk(chunk)
            replaceUnifiedMarkdownChunkWithNewMarkdown(
              unifiedMarkdownChunk,
              newRawMarkdown,
              chunk.metadata,
              onReplaceChunk,
            )
          }
          is Code -> {
            // lastChunk is code, new chunk is code
            // if they are of different type, we have to start a new code block.
            if (lastChunk.code.language != chunk.code.language) {
              val endCodeBlock = codeBlockEndMarkdown(unifiedMarkdownChunk.rawMarkdown)
              val newRawMarkdown =
                unifiedMarkdownChunk.rawMarkdown +
                  endCodeBlock +
                  codeBlockStartMarkdown(chunk) +
                  chunk.code.text
              unifiedMarkdownChunk.addChunk(chunk)
              replaceUnifiedMarkdownChunkWithNewMarkdown(
                unifiedMarkdownChunk,
                newRawMarkdown,
                chunk.metadata,
                onReplaceChunk,
              )
            }
          }
          else -> {}
        }
      }
    }
  }

  private val logger = Logger.getInstance(SmlConversationCollector::class.java)
  // Backing flow, written only by the currentState setter.
  private val _isBusy = MutableStateFlow(false)
  /**
   * Indicates if the collector is currently receiving a response.
   */
  override val isBusyReceiving: StateFlow<Boolean> = _isBusy.asStateFlow()
  // One processor is shared by requests, response chunks and merges. By default, shouldStripLinks
  // returns true only when the active model's config reports linksSanitized as false, and false
  // when it is true or unknown.
  @VisibleForTesting
  internal val markdownProcessor = defaultMarkdownProcessors.let {
    MarkdownProcessor(
      it,
      parser = createMarkdownParser(shouldStripLinks, it),
    )
  }

  // Every assignment goes through the setter, which keeps isBusyReceiving true exactly while a
  // ReceivingResponse is current.
  @VisibleForTesting
  var currentState: InterpreterState = InterpreterState.Idle
    private set(value) {
      field = value
      _isBusy.value = value !is InterpreterState.Idle
    }

  // Shared by user questions and bot responses, so each request takes two consecutive ids. For
  // example, the first question gets 0 and its response 1, and the next pair gets 2 and 3. A
  // one-off error message takes one id.
  private var messageIdGenerator = AtomicLong(0)

  // Rendezvous channel: send suspends until the consumer of newMessagesFlow takes the message, so
  // event handling waits on that consumer. The lambda is the onUndeliveredElement hook, which runs
  // for an element that was sent but not delivered, for example on cancellation.
  private val messagesChannel = Channel<ComposeMessage>(capacity = Channel.RENDEZVOUS, BufferOverflow.SUSPEND) {
    logger.info("Dropping new message (no receivers): $it")
  }

  // Append jobs launched for the current response. They are joined and cleared on completion, and
  // cancelled and cleared on reset.
  private val chunkProcessingJobs = Collections.synchronizedList(mutableListOf<Job>())

  // A flow made by consumeAsFlow can be collected only once; a second collector gets an
  // IllegalStateException.
  override val newMessagesFlow: Flow<ComposeMessage> = messagesChannel.consumeAsFlow()

  // The same tracker instance is handed to every ReceivingResponse.
  @VisibleForTesting
  internal val pathTracker = PathTrackerV1()

  // Becomes false once dispose cancels the channel.
  val isCollecting
    @VisibleForTesting
    get() = !messagesChannel.isClosedForSend

  // Dispatches by event type. A Request must arrive before its ResponseChunks and EndOfMessage;
  // otherwise those chunks meet the Idle state and, apart from errors, are dropped.
  override suspend fun onConversationEvent(
    event: SmlConversation,
    projectProvider: ProjectProvider,
    sessionId: String?
  ) {
    when (event) {
      is SmlConversation.Request -> onRequestEvent(event, projectProvider)
      is SmlConversation.EndOfMessage -> onCompleteMessage(projectProvider, event)
      is SmlConversation.ResponseChunk -> onReceiveResponseChunk(event, projectProvider, sessionId)
    }
  }

  // Cancels pending appends and drops to Idle without finishing the current response: its
  // inProgress flag stays as it was, and nothing is sent.
  override fun reset() {
    logger.info("Resetting conversation collector state")
    synchronized(chunkProcessingJobs) {
      chunkProcessingJobs.forEach { it.cancel() }
      chunkProcessingJobs.clear()
    }

    currentState = InterpreterState.Idle
  }

  // Completes an unfinished response first, so its jobs are joined and it leaves the receiving
  // state before new ids are taken.
  private suspend fun onRequestEvent(request: SmlConversation.Request, projectProvider: ProjectProvider) {
    val previousMessageNotComplete = currentState is InterpreterState.ReceivingResponse
    if (previousMessageNotComplete) {
      logger.warn("Received a user query event before the end of the previous message: $request")
      logger.warn("State was $currentState, forcefully terminating previous message")
      onCompleteMessage(projectProvider)
    }

    val userMessageId = messageIdGenerator.getAndIncrement()
    // A markdown request is wrapped as a UnifiedMarkdown holding one Markdown child with the same
    // text and blocks. Any other request becomes Text with its attachments and inline reference
    // ranges.
    val requestChunk = if (request.isMarkdown) {
      val blocks = markdownProcessor.processMarkdownDocument(request.text)
      val markdownChunk = ComposeChunk.Markdown(request.text, blocks, userMessageId, SmlMetadata.NONE)
      val unifiedMarkdownChunk = ComposeChunk.UnifiedMarkdown(
        mutableStateListOf<ComposeChunk>(markdownChunk),
        request.text,
        blocks,
        userMessageId,
        SmlMetadata.NONE,
      )
      unifiedMarkdownChunk
    } else {
      ComposeChunk.Text(
        request.text,
        request.attachments,
        request.inlineReferenceRanges,
        userMessageId,
        SmlMetadata.NONE,
      )
    }
    // Each plan-comments attachment becomes its own PlanComments chunk, placed after the question
    // text.
    val planCommentsChunk = request.attachments.filterIsInstance<Attachment.PlanComments>().map {
      PlanComments(it.comments, it.path, userMessageId, SmlMetadata.NONE)
    }
    // A plain-text request whose text is blank shows only its plan comments, while a blank
    // markdown request keeps its chunk.
    val chunks =
      if (requestChunk is ComposeChunk.Text && requestChunk.text.isBlank()) {
        planCommentsChunk
      } else {
        listOf(requestChunk) + planCommentsChunk
      }

    // Image attachments are split out from all other attachments.
    val chunk =
      ComposeMessage.UserQuestion(
        userMessageId,
        chunks,
        request.conversationId,
        userAvatarProvider(),
        imageAttachments = request.attachments.filterIsInstance<ImageAttachment>(),
        otherAttachments = request.attachments.filterNot { it is ImageAttachment },
      )

    // Suspends until the consumer takes the question; the empty response is emitted only
    // afterwards, so the question comes first in the flow.
    messagesChannel.send(chunk)
    preemptivelyEmitMessageForResponse(request.conversationId)
  }

  // Creates an empty BotResponse before any chunk arrives and makes it the current state before
  // sending it. The active model's provider class, when known, is recorded on the message.
  @VisibleForTesting
  internal suspend fun preemptivelyEmitMessageForResponse(conversationId: String) {
    val responseMessageId = messageIdGenerator.getAndIncrement()
    logger.info("User question sent, preemptively preparing response message with ID $responseMessageId, conversation ID: $conversationId")
    val newResponseMessage = ComposeMessage.BotResponse(responseMessageId, conversationId).apply {
      activeModelProviderClass()?.let { initialModelProviderClass.add(it) }
    }
    val newState =
      InterpreterState.ReceivingResponse(
        newResponseMessage,
        codeParser,
        markdownProcessor,
        edtDispatcher,
        codeParsingDispatcher,
        pathTracker,
        timeProvider,
        forceShowThoughts,
      )
    currentState = newState
    messagesChannel.send(newResponseMessage)
  }

  // Reacts only to ErrorChunk, by cancelling the active plan step; other chunks leave the step
  // alone.
  private suspend fun updatePlanChunkOnNewResponseChunk(
    responseChunk: SmlConversation.ResponseChunk,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    if (!StudioBotFlags.getInstance().isTlDrModeEnabled) return

    val receivingState = currentState as? InterpreterState.ReceivingResponse ?: return

    // Cancel the current plan step when the response chunk is an error.
    if (responseChunk is ErrorChunk) {
      receivingState.cancelPlanStep()
      return
    }
  }

  // Marks the active plan step Done at the end of the message.
  private fun updatePlanChunkOnMessageCompletion() {
    if (!StudioBotFlags.getInstance().isTlDrModeEnabled) return
    val receivingState = currentState as? InterpreterState.ReceivingResponse ?: return

    receivingState.completePlanStep()
  }

  // Order of handling: the state check, then the plan-step update, then citations, file usage and
  // tool responses, which change message fields or existing chunks. Every other kind is converted
  // and appended last.
  private suspend fun onReceiveResponseChunk(responseChunk: SmlConversation.ResponseChunk, projectProvider: ProjectProvider, sessionId: String?) {
    val state = currentState
    // Outside a response, SummaryChunk and IdeHistoryChunk are dropped silently, an ErrorChunk
    // opens its own message, and anything else is logged and dropped.
    if (
      state !is InterpreterState.ReceivingResponse &&
      responseChunk !is SmlConversation.SummaryChunk &&
      responseChunk !is SmlConversation.IdeHistoryChunk
    ) {
      if (responseChunk is SmlConversation.ErrorChunk) {
        // Errors arriving outside of a message get a message of their own.
        onReceiveOneOffError(responseChunk, projectProvider, sessionId)
        return
      }
      logger.error("Dropping response chunk because we're not in the receiving state: $responseChunk")
      return
    } else if (state !is InterpreterState.ReceivingResponse) {
      // Summary and IdeHistory chunks outside of a message are dropped silently
      return
    }

    if (StudioBotFlags.getInstance().isTlDrModeEnabled) {
      updatePlanChunkOnNewResponseChunk(responseChunk, projectProvider, sessionId)
    }
    val message = state.message
    logger.debug("[MSG ${message.id}] Appending chunk: $responseChunk")

    // Handle chunks that aren't directly emitted as a chunk
    if (responseChunk is CitationsChunk) {
      processCitationChunk(message, responseChunk, state, projectProvider, sessionId)
      return
    }

    if (responseChunk is SmlConversation.FileUsageChunk) {
      processFileUsageChunk(message, responseChunk, state, projectProvider, sessionId)
      return
    }

    if (responseChunk is SmlConversation.ToolCallResponseChunk) {
      state.addToolCallResponse(responseChunk, projectProvider)
      return
    }

    // A null result, such as a summary, a hidden tool call or a thought with the flag off,
    // produces no chunk.
    processSmlChunkOrNull(responseChunk, message, projectProvider, sessionId)?.let {
      val chunkJob = state.appendChunk(it, scope, projectProvider)
      chunkProcessingJobs.add(chunkJob)
    }
  }

  // Paths stored in the message's FileUsage are shortened relative to the project directory, while
  // the emitted chunk is built from the chunk's own fileUsage.
  suspend fun processFileUsageChunk(
    message: ComposeMessage.BotResponse,
    chunk: SmlConversation.FileUsageChunk,
    interpreterState: InterpreterState.ReceivingResponse,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    message.fileUsage.value = FileUsage(
      includedFiles = chunk.fileUsage.includedFiles
        .map { it.copy(fullPath = shortenFilePath(it.fullPath, projectProvider)) }
        .toSet()
    )
    processSmlChunkOrNull(chunk, message, projectProvider, sessionId)?.let {
      val chunkJob = interpreterState.appendChunk(it, scope, projectProvider)
      chunkProcessingJobs.add(chunkJob)
    }
  }

  // Raw citations are kept unchanged on message.citations. Web and non-web citations are each
  // stripped of ranges, deduplicated within this chunk by content, added to their own list and
  // emitted as a Citations chunk. Every CitationsChunk therefore yields two appends, even when one
  // list is empty. For example, two Web citations to the same URL at different ranges become one.
  suspend fun processCitationChunk(
    message: ComposeMessage.BotResponse,
    chunk: CitationsChunk,
    interpreterState: InterpreterState.ReceivingResponse,
    projectProvider: ProjectProvider,
    sessionId: String?,
  ) {
    // Web and prompt citations are deduplicated and processed as separate chunks.
    message.citations.addAll(chunk.citations)
    val newWebCitations = chunk.citations
                            .filterIsInstance<Citation.Web>()
                            .map { it.transformCitation(projectProvider) }
                            .distinctBy { it.citationContent() }
    val newWebCitationsChunk = chunk.copy(citations = newWebCitations)
    message.webCitations.addAll(newWebCitationsChunk.citations)
    processSmlChunkOrNull(newWebCitationsChunk, message, projectProvider, sessionId)?.let {
      val chunkJob = interpreterState.appendChunk(it, scope, projectProvider)
      chunkProcessingJobs.add(chunkJob)
    }
    val newPromptCitations = chunk.citations.filterNot { it is Citation.Web }
                              .map { it.transformCitation(projectProvider) }
                              .distinctBy { it.citationContent() }
    val newPromptCitationsChunk = chunk.copy(citations = newPromptCitations)
    message.promptCitations.addAll(newPromptCitationsChunk.citations)
    processSmlChunkOrNull(newPromptCitationsChunk, message, projectProvider, sessionId)?.let {
      val chunkJob = interpreterState.appendChunk(it, scope, projectProvider)
      chunkProcessingJobs.add(chunkJob)
    }
  }

  // Opens a new response for the error, appends the error chunk to it and completes it at once, so
  // the error shows as a message of its own.
  private suspend fun onReceiveOneOffError(chunk: ErrorChunk, projectProvider: ProjectProvider, sessionId: String?) {
    preemptivelyEmitMessageForResponse(chunk.conversationId)
    val state = currentState as? InterpreterState.ReceivingResponse ?: run {
      logger.error("Emitting error message failed, state is: $currentState")
      return
    }

    // Placeholder message used only to build the error chunk
    val errorMessage =
      ComposeMessage.BotResponse(
        -1,
        chunk.conversationId,
      )

    // The error chunk's messageId is therefore -1, not the id of the emitted response.
    processSmlChunkOrNull(chunk, errorMessage, projectProvider, sessionId)?.let {
      val chunkJob = state.appendChunk(it, scope, projectProvider)
      chunkProcessingJobs.add(chunkJob)
    }

    // Completion joins the append job, so the error chunk is in place before inProgress is
    // cleared.
    onCompleteMessage(projectProvider)
  }

  // Maps one response chunk to at most one ComposeChunk tagged with message.id. Returns null for
  // kinds that are not shown as a chunk, and for unknown kinds, which are also logged.
  private suspend fun processSmlChunkOrNull(
    chunk: SmlConversation.ResponseChunk,
    message: ComposeMessage,
    projectProvider: ProjectProvider,
    sessionId: String?)
  : ComposeChunk? {
    return when (chunk) {
      is SmlConversation.TextChunk ->
        ComposeChunk.Markdown(
          rawMarkdown = chunk.text,
          markdownBlocks = markdownProcessor.processMarkdownDocument(chunk.text),
          messageId = message.id,
          metadata = chunk.metadata,
          emptyList(),
        )
      is SmlConversation.CodeChunk ->
        ComposeChunk.Code(
          code = chunk,
          markdownBlock = FencedCodeBlockUtilsCompat.getFencedCodeBlock(
            chunk.text.trimIndent(),
            chunk.language?.let { JewelMimeType(it.mimeType) },
          ),
          messageId = message.id,
          metadata = chunk.metadata,
          actions =
            chunk.actions.mapNotNull { messageAction ->
              toChunkAction(messageAction, message, chunk, scope)
            },
        )
      is SmlConversation.BlockedCodeChunk ->
        ComposeChunk.BlockedCode(
          messageId = message.id,
          metadata = chunk.metadata,
        )
      is SmlConversation.ErrorChunk ->
        ComposeChunk.Error(
          rawMarkdown = chunk.text,
          markdownBlocks = markdownProcessor.processMarkdownDocument(chunk.text),
          messageId = message.id,
          metadata = chunk.metadata,
          chunk.error,
          actions = chunk.actions,
        )
      is SmlConversation.CitationsChunk ->
        ComposeChunk.Citations(
          messageId = message.id,
          metadata = chunk.metadata,
          citations = chunk.citations,
        )
      is SmlConversation.FileUsageChunk ->
        ComposeChunk.FileUsage(
          messageId = message.id,
          metadata = chunk.metadata,
          chunk.fileUsage,
        )
      is SmlConversation.SummaryChunk -> null
      is SmlConversation.ToolCallChunk -> {
        // A hidden tool produces no chunk, so a later response for it finds no matching call in
        // addToolCallResponse.
        if (shouldHideToolCall(chunk.tool.name)) {
          null
        } else {
          parseToolChunk(
            toolCallId = chunk.toolCallId,
            tool = chunk.tool,
            toolHandler = chunk.toolHandler,
            args = chunk.args,
            messageId = message.id,
            metadata = chunk.metadata,
            fileChanges = emptyList()
          )
        }
      }
      is SmlConversation.RestoredToolCallChunk -> {
        // Rebuilds a handler for a call from saved history and attaches the saved response, image
        // and file changes directly. An IllegalArgumentException while restoring drops the call
        // with a warning; other exceptions propagate.
        if (!shouldHideToolCall(chunk.tool.name)) {
          try {
            val toolHandler = RestoredToolHandlerFactory.create(
              projectProvider.project,
              chunk.tool,
              chunk.args,
              chunk.response,
              chunk.toolCallMetadata,
            )
            val fileChanges = toolHandler?.let { getRestoredFileChanges(it, sessionId) } ?: emptyList()
            parseToolChunk(
              toolCallId = chunk.toolCallId,
              tool = chunk.tool,
              toolHandler = toolHandler,
              args = chunk.args,
              response = chunk.response,
              responseMimeType = chunk.responseMimeType,
              image = chunk.image,
              fileChanges = chunk.fileChanges + fileChanges,
              messageId = message.id,
              metadata = chunk.metadata,
            )
          } catch (ex: IllegalArgumentException) {
            logger.warn("[MSG ${message.id}] Unable to restore $chunk. Tool might have changed arguments?", ex)
            null
          }
        } else {
          null
        }
      }
      is SmlConversation.PlanningModeChunk -> null
      is SmlConversation.ThoughtChunk -> {
        // Each thought piece becomes a one-section ActiveThought, which appendChunk then folds
        // into a preceding thought.
        if (forceShowThoughts || StudioBotFlags.getInstance().isShowThoughts) {
          ActiveThought(
            sections = mutableStateListOf(ThoughtSection(chunk.header, mutableStateOf(chunk.text))),
            messageId = message.id,
            metadata = chunk.metadata,
          )
        } else {
          null
        }
      }
      else -> {
        logger.error("[MSG ${message.id}] Cannot process chunk: $chunk")
        null
      }
    }
  }

  private fun getRestoredFileChanges(toolHandler: ToolHandler, sessionId: String?): List<FileChange> {
    return emptyList()
  }

  // Parsed args fall back to NoArgs on any exception from parseArgs, and the raw map is kept
  // either way. The cast to Args is unchecked and cannot fail here because of erasure.
  private fun <Args> parseToolChunk(
    toolCallId: String,
    tool: Tool<Args>,
    toolHandler: ToolHandler?,
    args: Map<String, Any?>,
    response: Response? = null,
    responseMimeType: MimeType? = null,
    image: ImageAttachment? = null,
    fileChanges: List<FileChange>,
    messageId: Long,
    metadata: SmlMetadata,
  ): ToolCall<Args> {
    val actualArgs = try {
      parseArgs(tool, args)
    } catch (ex: Exception) {
      // Fall back to NoArgs when the arguments can't be parsed
      NoArgs as Args
    }
    return ToolCall(
      toolCallId,
      tool,
      toolHandler,
      args,
      actualArgs,
      response,
      responseMimeType,
      image,
      fileChanges,
      messageId,
      metadata,
    )
  }

  private fun <Args> parseArgs(tool: Tool<Args>, args: Map<String, Any?>): Args {
    @Suppress("UNCHECKED_CAST")
    return ReflectionUtil.instantiateArgs(tool.argKlass, args) as Args
  }

  // Called for EndOfMessage, for a Request that arrives mid-response and after a one-off error.
  // Joins all tracked append jobs before reading the last chunk, then applies feedback, appends
  // trailing actions and marks the message completed, setting Idle last.
  private suspend fun onCompleteMessage(projectProvider: ProjectProvider, chunk: SmlConversation.EndOfMessage? = null) {
    // Make sure we finish processing all chunks before running on complete
    val currentState = this.currentState
    if (currentState !is InterpreterState.ReceivingResponse) {
      logger.error("Received a message completion event while not receiving a message")
      this.currentState = InterpreterState.Idle
      return
    }

    // cancelChildren stops only coroutines started as children of each job; join then waits for
    // the job's own append, so the chunk list is settled before feedback is chosen.
    chunkProcessingJobs.forEach {
      it.cancelChildren()
      it.join()
    }
    chunkProcessingJobs.clear()

    if (StudioBotFlags.getInstance().isTlDrModeEnabled) {
      updatePlanChunkOnMessageCompletion()
    }
    // Code block metadata from EndOfMessage is added to the message even though it is not a chunk.
    chunk?.codeBlockMetadata?.let { currentState.message.codeBlockIntegrationMetadata.addAll(it) }

    val messageId = currentState.message.id
    logger.info("Message completion received for message $messageId")

    /**
     * Apply the MessageFeedbackModel based on the metadata of the last chunk of the message.
     */
    val lastChunk = currentState.message.chunks.lastOrNull()
    // Feedback is enabled only when the last chunk carries real metadata, not NONE, that supports
    // feedback; a response that ends in a chunk without metadata gets no feedback model.
    val updatedMetadata = lastChunk?.metadata
    if (updatedMetadata != null && updatedMetadata != SmlMetadata.NONE && updatedMetadata.isFeedbackSupported) {
      currentState.message.feedbackModel.value = MessageFeedbackModel.createInstance(updatedMetadata)
    }

    // Handle the action of the chunk if it exists
    if (chunk != null && chunk.actions.isNotEmpty()) {
      // The Actions chunk lands in the message itself, because any plan step was cleared above or
      // was never started.
      val actionChunk = ComposeChunk.Actions(messageId, chunk.metadata, chunk.actions)
      currentState.appendChunk(actionChunk, scope, projectProvider)
    }

    // Passes the EndOfMessage metadata so that a pending thought is finalized with it.
    currentState.markCompleted(scope, projectProvider, metadata = chunk?.metadata)
    this.currentState = InterpreterState.Idle
  }

  /**
   * Waits for all chunk processing jobs to complete, then clears them.
   */
  suspend fun waitForJobs() {
    // Waits for appends without completing the message or changing the state.
    chunkProcessingJobs.forEach { it.join() }
    chunkProcessingJobs.clear()
  }

  // Cancelling the channel ends newMessagesFlow and makes isCollecting false. Cancelling scope
  // stops pending appends and parses, and later launches in it do not run their bodies.
  override fun dispose() {
    messagesChannel.cancel(CancellationException("Disposing..."))
    scope.cancel("Disposing")
  }

  /**
   * Extract a string representation of the citation content for deduplication purposes.
   */
  private fun Citation.citationContent(): String = when (this) {
    is Citation.Web -> url
    is Citation.RemoteRepository -> "$repositoryUrl$filePath"
    is Citation.LocalFile -> filePath
  }

  /**
   * Shorten file path to be relative to project root directory, if possible.
   * Returns the original path if the file or the project directory can't be found,
   * or if the file is not under the project directory.
   */
  private fun shortenFilePath(path: String, projectProvider: ProjectProvider): String {
    // For example, "/work/app/src/A.kt" in a project whose directory is "/work/app" becomes
    // "src/A.kt". A path outside the directory, or a file that cannot be found, is returned
    // unchanged.
    val localFileSystem = LocalFileSystem.getInstance()
    val vFile = localFileSystem.findFileByPath(path) ?: return path
    val projectDir = ProjectUtil.guessProjectDir(projectProvider.project) ?: return path
    return VfsUtilCore.getRelativePath(vFile, projectDir) ?: path
  }

  // Drops ranges, and licenses for web citations, so copies that differ only in those fields
  // compare equal for deduplication; local file paths are also shortened.
  private fun Citation.transformCitation(projectProvider: ProjectProvider): Citation = when (this) {
    is Citation.Web -> copy(range = TextRange.EMPTY_RANGE, license = null)
    is Citation.RemoteRepository -> copy(range = TextRange.EMPTY_RANGE)
    is Citation.LocalFile -> copy(range = TextRange.EMPTY_RANGE, filePath = shortenFilePath(filePath, projectProvider))
  }
}
