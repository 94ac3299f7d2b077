/*
 * Runs one submitted chat query from start to finish. The command interpreter first sorts the text
 * into one of four kinds: a fully consumed local command, a model query, a locally answered
 * command, or a tool call. Each branch then hands its work back to the owning timeline controller.
 * For model queries, it prepends any pending plan comments to the prompt, prepares every
 * attachment for upload, titles a new session from its first query, and converses under a
 * notification. Every branch except the fully consumed one ends by refreshing the controller's
 * query history. The branches that record the query skip saving it when multi-session chat is
 * enabled.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.ModelError
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.commands.Environment
import com.android.studio.ml.bot.commands.InterpreterResult
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.google.aiplugin.agents.planning.PlanningModeManager

import kotlinx.collections.immutable.PersistentList

/**
 * Holds the inputs captured at submission time. run is the single entry point, and it reads shared
 * state such as session entries, settings and flags through owner at the moment it is called.
 */
internal class SubmitUserQueryJob(
  private val owner: ComposeTimelineControllerImpl,
  private val session: Session,
  private val trimmedDisplayText: String,
  private val prompt: String,
  private val imageAttachments: PersistentList<ImageAttachment>,
  private val otherAttachments: PersistentList<Attachment>,
  private val references: PersistentList<QueryBoxState.InlineReference>,
  private val displayText: String,
  private val modelProvider: ModelProvider,
) {

  /**
   * Maps a command status to a response chunk. A status with no severity becomes a plain text
   * chunk carrying the response. A status with a severity becomes an error chunk that wraps the
   * response as a slash-command error, so the command's failures render as errors rather than as
   * text.
   */
  private fun InterpreterResult.Status.toResponseChunk(
    response: String,
    messageId: String,
  ): SmlConversation.ResponseChunk {
    val severity = toSeverity()
    return if (severity == null) {
      SmlConversation.TextChunk(
        response,
        messageId,
        SmlMetadata.NONE,
        false,
        emptyList(),
      )
    } else {
      SmlConversation.ErrorChunk(
        conversationId = messageId,
        error = ModelError.SlashCommandError(response, severity),
        metadata = SmlMetadata.NONE,
      )
    }
  }

  suspend fun run() {
    // Convert inline references to attachments, skipping those that yield none.
    val referenceAttachments = references.mapNotNull { reference ->
      owner.toAttachmentOrNull(reference.referencedItem)
    }

    // The environment gives the interpreter callbacks into the controller, so commands can clear
    // history or switch the timeline mode without holding the controller. The session entries are
    // captured as a value at this point.
    val commandsEnvironment =
      Environment(
        project = owner.project,
        queryHistory = owner.appSettings.queryHistory.value,
        dispatcher = owner.edtDispatcher,
        responseMode = owner.responseMode,
        session = session,
        consecutiveEntries = session.entries.value,
        clearEntries = { owner.clearHistory() },
        onModeSwitch =
          object : ((ComposeTimelineMode) -> Unit) {
            override fun invoke(mode: ComposeTimelineMode) {
              owner.setChatMode(mode)
            }
          },
      )

    // Only the trimmed text reaches the interpreter. The model path later sends prompt and shows
    // displayText, so trimming affects command recognition alone.
    when (val result = owner.commandInterpreter.execute(trimmedDisplayText, commandsEnvironment)) {
      // The command has been fully consumed.
      InterpreterResult.NullOutput -> {
        owner.logger.info("Query fully consumed as local command: $trimmedDisplayText")
        return
      }

      // The user typed a query which requires asking the model.
      is InterpreterResult.AskModel -> {
        owner.logger.debug("Query not fully consumed yet. Asking the model...")
        // The prompt is built as the plan comment text, then a blank-line separator only when that
        // text is non-empty, then the user prompt. For example, with no pending comments the
        // result equals prompt exactly.
        var modifiedPrompt = ""
        // Consume pending plan comments
        val pendingComments = PlanningModeManager.getInstance(owner.project)
          .consumePendingComments(session.sessionInfo.id ?: "")
        // When pending comments exist, they reach the model twice: as text inside the prompt and
        // as a PlanComments attachment.
        val contextAttachments = if (pendingComments != null) {
          val (plan, comments) = pendingComments
          modifiedPrompt += comments.toPromptString(planPath = plan)
          listOf(
            Attachment.PlanComments(
              planPath = plan,
              comments = comments
            )
          )
        } else {
          emptyList()
        }

        if (modifiedPrompt.isNotEmpty()) {
          modifiedPrompt += "\n\n"
        }
        modifiedPrompt += prompt

        // The four attachment sources are concatenated in this order before preparation. Only the
        // prepared results that are ContextDrawerAttachment instances are published to the drawer.
        val attachmentsForUpload = owner.queryAttachmentPreparer
          .prepareForUpload(
            imageAttachments + referenceAttachments + otherAttachments + contextAttachments
          )

        // Publish attachments from the user to the context drawer.
        owner.contextDrawerController.addUserAttachments(
          attachmentsForUpload.filterIsInstance<ContextDrawerAttachment>()
        )

        // If history is empty, this is the first query of the session, so give it a title.
        val isNewSession = session.entries.value.isEmpty()
        // This emptiness check runs before converseAndPersist adds the new exchange, so it must
        // stay ahead of that call to detect the session's first query.
        if (isNewSession) {
          val title = extractTitle(displayText)
          session.sessionInfo.title = title
        }

        val referencesRanges = references.map { it.range }

        val agent = owner.getAgentForSession(session.sessionInfo.id)
        owner.converseWithNotification(owner.project) {
          owner.converseAndPersist(
            queryText = modifiedPrompt,
            modelProvider = modelProvider,
            displayText = displayText,
            attachments = attachmentsForUpload,
            referencesRanges = referencesRanges,
            session = session,
            agent = agent,
          )
        }

        // Save in UI state and flush out to persistence.
        if (!owner.studioBotFlags.isMultiSessionChatEnabled)
          // This branch stores the interpreter's processedQuery together with the inline
          // references, not the raw display text.
          owner.appSettings.saveQueryInHistory(result.processedQuery, references)
        owner.updateQueryHistory(owner.appSettings.queryHistory.value)
        return
      }

      // Command execution successful. Responses from this should just be shown locally.
      is InterpreterResult.LocallyExecuted -> {
        owner.logger.debug("Query not fully consumed yet. Executing locally...")
        val processedQuery = result.processedQuery
        val status = result.status
        val commandResponse = result.response

        when {
          // This is an execution for /clear command. Don't add this response to the transcript.
          processedQuery == "/clear" -> {}

          // The response is blank, so there is nothing to show.
          commandResponse.isBlank() -> {
            owner.logger.warn("Ignoring blank local answer to prompt: $processedQuery")
          }

          // Run the query through the UI and supply its response as a chunk.
          else -> {
            // The chunk factory defers building the chunk until a conversation id is supplied,
            // then applies toResponseChunk to the command output.
            owner.botModel
              .converseAndPersistWithResponse(
                query = processedQuery,
                response = commandResponse,
                config = null,
                responseChunkFactory = status.responseChunkTransform(commandResponse),
                conversationFlow = owner.conversationFlow,
                session = session,
              )
          }
        }

        // Save in UI state and flush out to persistence.
        if (!owner.studioBotFlags.isMultiSessionChatEnabled)
          owner.appSettings.saveQueryInHistory(processedQuery, references)
        owner.updateQueryHistory(owner.appSettings.queryHistory.value)
        return
      }

      // Invoke the associated tool.
      is InterpreterResult.InvokeTool -> {
        owner.logger.debug("Query is a tool invocation. Invoking...")
        owner.converseWithNotification(owner.project) {
          // The tool call runs under the same notification wrapper as model queries. Nothing is
          // saved to query history here; only the displayed history is refreshed afterwards.
          owner.invokeTool(result, trimmedDisplayText, session)
        }
        owner.updateQueryHistory(owner.appSettings.queryHistory.value)
        return
      }
    }
  }

  /**
   * Captures the command response so that the caller only has to supply the conversation id.
   */
  private fun InterpreterResult.Status.responseChunkTransform(
    commandResponse: String,
  ): ((String) -> SmlConversation.ResponseChunk) {
    return { conversationId: String -> toResponseChunk(commandResponse, conversationId) }
  }
}
