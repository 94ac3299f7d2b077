/*
 * Builds the protobuf requests that go to the AIDA backend for code generation, code completion
 * and chat, plus the client-event requests that log feedback, copy actions and transform results.
 * The IDE's Prompt, GenerationConfig, MimeType and event types are translated into AIDA builders.
 * Every builder that attaches metadata calls client() once and passes that same value to
 * requestMetadata, so the client enum and the user tier cannot disagree within one request. Chat
 * messages flow through toContent into text, blob, function-call and function-response parts,
 * while function declarations go through a recursive Schema conversion. No state is kept between
 * calls: system properties, update settings and the authenticator are read afresh on each call.
 */
package com.android.studio.ml.aida

import aida.com.google.protobuf.ByteString
import aida.com.google.protobuf.GeneratedMessageV3
import aida.com.google.protobuf.Struct
import aida.com.google.protobuf.TextFormat
import aida.com.google.protobuf.Timestamp
import aida.com.google.protobuf.Value

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlCodeCompletionEvent
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeReportEvent
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.aida.transform.SourceCodeFile
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.history.StructProtoUtil
import com.android.studio.ml.metrics.ActionType
import com.android.studio.ml.prompting.chunkToImageUrl
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Blob as StudioBlob
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.android.tools.idea.studiobot.mimetype.isXml
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.common.annotations.VisibleForTesting
import com.google.labs.aida.proto.AIDAClient
import com.google.labs.aida.proto.AIDAInferenceLanguage
import com.google.labs.aida.proto.CodeReportEvent
import com.google.labs.aida.proto.CompleteCodeClientEvent
import com.google.labs.aida.proto.CompletionRequest
import com.google.labs.aida.proto.DoConversationClientEvent
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.Fact
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionDeclaration
import com.google.labs.aida.proto.FunctionResponse
import com.google.labs.aida.proto.GenerateCodeClientEvent
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.labs.aida.proto.RequestMetadata
import com.google.labs.aida.proto.Schema
import com.google.labs.aida.proto.UserTier
import com.google.x.pitchfork.aida.v1.Blob
import com.google.x.pitchfork.aida.v1.Content
import com.google.x.pitchfork.aida.v1.Part
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateSettings

import kotlin.time.Clock

/**
 * Utils to construct requests to the AIDA backend.
 */
object AidaProtoUtils {
  /**
   * Formats the whole prompt into one prompt string with GeneratePromptBuilder, where
   * generateRequest sends structured parts. It sets disablePromptFormatting to true, which
   * generateCodeOptions never does.
   */
  @Deprecated("Use generateRequest instead")
  fun legacyGenerateRequest(
    prompt: Prompt,
    config: GenerationConfig,
    language: MimeType?,
    sessionId: String,
  ): GenerateCodeRequest {
    val client = client()
    return GenerateCodeRequest.newBuilder()
      .setClient(client)
      .setPrompt(GeneratePromptBuilder.formatCodegenPrompt(prompt))
      .setOptions(
        GenerateCodeRequest.GenerateCodeOptions.newBuilder().apply {
          // Temperature and the token limit are optional, so a null leaves the builder field
          // untouched instead of writing zero into it.
          config.temperature?.let { temperature = it }
          config.maxOutputTokens?.let { maxTokens = it }
          addAllStopSequences(config.stopSequences)
          // candidateCount is copied as is, with no null check, because it is not optional in the
          // config.
          expectedSamples = config.candidateCount
          inferenceLanguage = toAidaInferenceLanguage(language)
          disablePromptFormatting = true
        }
      )
      .setMetadata(requestMetadata(sessionId, client))
      .build()
  }

  /**
   * Builds a completion request from the text before and after the cursor, the current file path
   * and the related files. Optional and mapped values go through toAidaInferenceLanguage,
   * toEditType and toAidaReason.
   */
  fun completionRequest(
    req: SmlCodeCompletionRequest,
    sessionId: String,
    lastUserAction: ActionType = ActionType.UNKNOWN_ACTION,
  ): CompletionRequest {
    val client = client()
    // On a blank line the completion may span several lines and stops at the first empty line.
    // Otherwise it stops at the end of the current line, whether the line ends in Unix or Windows
    // style.
    val stopSequences = if (req.isOnBlankLine) listOf("\n\n") else listOf("\n", "\r\n")
    val request = CompletionRequest.newBuilder()
      .setClient(client)
      .apply {
        // optionsBuilder is the nested builder owned by the request builder, so changes made here
        // land in the request without a setOptions call.
        optionsBuilder
          .addAllStopSequences(stopSequences)
          .setInferenceLanguage(toAidaInferenceLanguage(req.mimeType))
      }
      .setMetadata(requestMetadata(sessionId, client))
      .setPrefix(req.prefix)
      .setSuffix(req.suffix)
      .setCurrentFilePath(req.filePath)
      .setLastUserAction(lastUserAction.toEditType())
      .also {
        // Each related file adds one additional-file entry, in list order. An empty list adds
        // none.
        for (relatedFile in req.relatedFiles) {
            it.addAdditionalFilesBuilder()
              .setPath(relatedFile.path)
              .setContent(relatedFile.content)
              .setIncludedReason(relatedFile.reason.toAidaReason())
        }
      }
      .build()
    return request
  }

  /**
   * ByteString.copyFrom copies the bytes, so changing the blob's array after this call does not
   * alter the request.
   */
  private fun StudioBlob.toProto(): Blob =
    Blob.newBuilder().setData(ByteString.copyFrom(data)).setMimeType(mimeType.mimeType).build()

  /**
   * Sends the query as structured parts rather than a preformatted prompt. The use case is
   * CODE_TRANSFORMATION or CODE_GENERATION depending on isTransformUseCase.
   */
  internal fun generateRequest(
    userQuery: String,
    language: MimeType,
    fileContexts: List<SourceCodeFile>,
    config: GenerationConfig,
    generationHistory: Prompt?,
    sessionId: String,
    isTransformUseCase: Boolean,
    blob: StudioBlob?,
  ): GenerateCodeRequest {
    val client = client()
    // Computed once and shared by the options and every context file, so all of them report the
    // same language.
    val inferenceLanguage = toAidaInferenceLanguage(language)
    val request =
      GenerateCodeRequest.newBuilder()
        .setClient(client)
        .setOptions(generateCodeOptions(config, inferenceLanguage))
        .setUseCase(
          if (isTransformUseCase) GenerateCodeRequest.UseCase.CODE_TRANSFORMATION
          else GenerateCodeRequest.UseCase.CODE_GENERATION
        )
        .setMetadata(requestMetadata(sessionId, client))
        .apply {
          val content =
            Content.newBuilder()
              .apply {
                // Part order is fixed: the query text always comes first, and the optional blob
                // becomes a second, inline-data part.
                addParts(Part.newBuilder().setText(userQuery))
                blob?.let { addParts(Part.newBuilder().setInlineData(it.toProto())) }
              }
              .build()
          currentMessage = content
          // Context files are added in list order. Empty file content and empty selections are
          // left unset by toProto.
          fileContexts.forEach { addContextFiles(it.toProto(inferenceLanguage)) }
          // A null history adds no historical contexts at all.
          generationHistory?.let {
            addAllHistoricalContexts(GeneratePromptBuilder.formatHistoricalContexts(it))
          }
        }
        .build()
    return request
  }

  /**
   * Same option mapping as legacyGenerateRequest, except that disablePromptFormatting is left at
   * its default.
   */
  private fun generateCodeOptions(
    config: GenerationConfig,
    aidaLanguage: AIDAInferenceLanguage,
  ): GenerateCodeRequest.GenerateCodeOptions =
    GenerateCodeRequest.GenerateCodeOptions.newBuilder()
      .apply {
        config.temperature?.let { temperature = it }
        config.maxOutputTokens?.let { maxTokens = it }
      }
      .setExpectedSamples(config.candidateCount)
      .setInferenceLanguage(aidaLanguage)
      .addAllStopSequences(config.stopSequences)
      .build()

  /**
   * Converts a SourceCodeFile into a ContextFile proto builder. Empty content and empty selected
   * code are left unset.
   */
  private fun SourceCodeFile.toProto(
    inferenceLanguage: AIDAInferenceLanguage
  ): GenerateCodeRequest.ContextFile.Builder =
    GenerateCodeRequest.ContextFile.newBuilder().apply {
      if (content.isNotEmpty()) {
        setFullContent(content)
      }
      selectedCode?.let { if (it.isNotEmpty()) setSelectedContent(it) }
      setPath(relativePath)
      setProgrammingLanguage(inferenceLanguage)
    }

  /**
   * The four helper checks run before the exact equality checks. A type matching none of the ten
   * branches maps to UNSPECIFIED, so unsupported languages still produce a valid request.
   */
  private fun toAidaInferenceLanguage(language: MimeType?): AIDAInferenceLanguage {
    return when {
      language.isKotlin() -> AIDAInferenceLanguage.KOTLIN
      language.isJava() -> AIDAInferenceLanguage.JAVA
      language.isXml() -> AIDAInferenceLanguage.XML
      language.isGradle() -> AIDAInferenceLanguage.GRADLE
      language == MimeType.C -> AIDAInferenceLanguage.C
      language == MimeType.CPP -> AIDAInferenceLanguage.CPP
      language == MimeType.GROOVY -> AIDAInferenceLanguage.GROOVY
      language == MimeType.DART -> AIDAInferenceLanguage.DART
      language == MimeType.MARKDOWN -> AIDAInferenceLanguage.MARKDOWN
      language == MimeType.PROTO -> AIDAInferenceLanguage.PROTO
      else -> AIDAInferenceLanguage.UNSPECIFIED
    }
  }

  /**
   * One-to-one mapping. The when is used as an expression, so adding a new reason without a branch
   * fails to compile.
   */
  private fun SmlCodeCompletionRequest.RelatedFileReason.toAidaReason(): CompletionRequest.File.Reason {
    return when (this) {
      SmlCodeCompletionRequest.RelatedFileReason.CurrentlyOpen -> CompletionRequest.File.Reason.CURRENTLY_OPEN
      SmlCodeCompletionRequest.RelatedFileReason.RecentlyOpened -> CompletionRequest.File.Reason.RECENTLY_OPENED
      SmlCodeCompletionRequest.RelatedFileReason.RecentlyEdited -> CompletionRequest.File.Reason.RECENTLY_EDITED
      SmlCodeCompletionRequest.RelatedFileReason.Colocated -> CompletionRequest.File.Reason.COLOCATED
      SmlCodeCompletionRequest.RelatedFileReason.RelatedFile -> CompletionRequest.File.Reason.RELATED_FILE
    }
  }

  /**
   * Maps each revision trigger to the AIDA revision state of the same name. The exhaustive when
   * forces an update when a trigger is added.
   */
  fun SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.toAidaRevisionState() =
    when (this) {
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME -> CompleteCodeClientEvent.UserRevision.RevisionState.CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10S_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_10S_AFTER_ACCEPTANCE
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_1M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_1M_AFTER_ACCEPTANCE
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_5M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_5M_AFTER_ACCEPTANCE
      SmlCodeCompletionEvent.CompletionRevisionInfo.RevisionTrigger.TIME_10M_AFTER_ACCEPTANCE -> CompleteCodeClientEvent.UserRevision.RevisionState.TIME_10M_AFTER_ACCEPTANCE
    }

  /**
   * Most names differ between the two enums, for example TYPING becomes USER_TYPED and IDE_ACTION
   * becomes IDE_ACTIONS, so the mapping cannot rely on matching names.
   */
  fun SmlCodeReportEvent.Source.toAidaSource() =
    when (this) {
      SmlCodeReportEvent.Source.UNKNOWN -> CodeReportEvent.DetailedCodeChanges.Source.UNKNOWN
      SmlCodeReportEvent.Source.TYPING -> CodeReportEvent.DetailedCodeChanges.Source.USER_TYPED
      SmlCodeReportEvent.Source.USER_PASTE -> CodeReportEvent.DetailedCodeChanges.Source.USER_PASTED
      SmlCodeReportEvent.Source.AI_CODE_COMPLETION ->
        CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_COMPLETION
      SmlCodeReportEvent.Source.AI_CODE_GENERATION ->
        CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_GENERATION
      SmlCodeReportEvent.Source.IDE_ACTION -> CodeReportEvent.DetailedCodeChanges.Source.IDE_ACTIONS
      SmlCodeReportEvent.Source.PASTE_FROM_CHAT -> CodeReportEvent.DetailedCodeChanges.Source.AI_GENERATED_CODE_PASTED_FROM_CHAT
    }

  /**
   * Protobuf setters reject null, so a null preamble returns the builder unchanged and the field
   * stays unset.
   */
  private fun DoConversationRequest.Builder.setPreambleNullable(preamble: String?) =
    if (preamble == null) this else setPreamble(preamble)

  /**
   * Each argument value is converted with StructProtoUtil.toValue and put into a Struct under its
   * argument name.
   */
  @VisibleForTesting
  fun Prompt.FunctionCallMessage.toProto(): FunctionCall =
    FunctionCall.newBuilder()
      .setName(name)
      .setArgs(Struct.newBuilder().putAllFields(args.mapValues { StructProtoUtil.toValue(it.value) }).build())
      .build()

  /**
   * The response is nested as {"result": {"result": {"0": ..., "1": ...}}}. Keys are chunk indices
   * in the original list, so skipped chunk types leave gaps: chunks [Text, other, Code] give keys
   * "0" and "2". Blob chunks are sent as the string returned by chunkToImageUrl.
   */
  private fun Prompt.FunctionResponseMessage.toFunctionResponseProto(): FunctionResponse =
    FunctionResponse.newBuilder()
      .setName(name)
      .setResponse(
        Struct.newBuilder()
          .putFields(
            "result",
            Value.newBuilder().setStructValue(
              Struct.newBuilder()
                .putFields(
                  "result",
                  Value.newBuilder().setStructValue(chunks.mapIndexedNotNull { idx, chunk ->
                    when (chunk) {
                      is Prompt.CodeChunk -> "$idx" to Value.newBuilder().setStringValue(chunk.text).build()
                      is Prompt.TextChunk -> "$idx" to Value.newBuilder().setStringValue(chunk.text).build()
                      is Prompt.BlobChunk -> "$idx" to Value.newBuilder().setStringValue(chunkToImageUrl(chunk)).build()
                      else -> null
                    }
                  }.toMap().let { Struct.newBuilder().putAllFields(it).build() })
                    .build(),
                )
                .build()
            )
              .build(),
          )
          .build()
      )
      .build()

  /**
   * Same conversion as the StudioBlob overload, applied to blob chunks inside prompt messages.
   */
  private fun Prompt.BlobChunk.toProto(): Blob =
    Blob.newBuilder().setData(ByteString.copyFrom(data)).setMimeType(mimeType.mimeType).build()

  /**
   * Converts one prompt message into a Content. The role can be suppressed, and rules are
   * prepended only for message kinds that carry text.
   */
  private fun Prompt.Message.toContent(
    setRole: Boolean = true,
    rules: List<String> = emptyList(),
  ): Content {
    // System, context and rule messages produce no parts. conversationRequest drops such empty
    // contents from the history.
    val parts =
      when (this) {
        is Prompt.MemoryMessage,
        is Prompt.ModelMessage,
        is Prompt.UserMessage -> {
          // Example: rules ["r1"] with one text chunk and one blob chunk give the parts [r1, query
          // text, blob]. A message holding only blobs gives just the blob parts and drops the
          // rules.
          buildList {
            // Rules and the query text are only added when the message has text or code.
            if (chunks.any { it is Prompt.TextChunk || it is Prompt.CodeChunk }) {
              rules.forEach {
                add(Part.newBuilder().setText(it).build())
              }
              // The whole message is rendered as a single text part by queryString, not as one
              // part per chunk.
              add(Part.newBuilder().setText(queryString(this@toContent)).build())
            }
            chunks.filterIsInstance<Prompt.BlobChunk>().forEach {
              add(Part.newBuilder().setInlineData(it.toProto()).build())
            }
          }
        }

        is Prompt.FunctionCallMessage -> listOf(Part.newBuilder().setFunctionCall(toProto()).build())
        is Prompt.FunctionResponseMessage ->
          listOf(Part.newBuilder().setFunctionResponse(toFunctionResponseProto()).build())
        is Prompt.SystemMessage,
        is Prompt.ContextMessage,
        is Prompt.RuleMessage -> emptyList()
      }

    return Content.newBuilder()
      .apply {
        // Only model, user and memory messages get a role, and memory messages are sent as USER.
        // The other kinds leave the role unset.
        if (setRole) {
          when (this@toContent) {
            is Prompt.ModelMessage -> setRole(Content.Role.MODEL)
            is Prompt.UserMessage,
            is Prompt.MemoryMessage -> setRole(Content.Role.USER)
            is Prompt.SystemMessage,
            is Prompt.ContextMessage,
            is Prompt.RuleMessage,
            is Prompt.FunctionCallMessage,
            is Prompt.FunctionResponseMessage -> {}
          }
        }
        addAllParts(parts)
      }
      .build()
  }

  /**
   * Takes the builder from the type conversion and adds the parameter's description before
   * building.
   */
  private fun Prompt.FunctionParameter.toProto(): Schema {
    return type.toProto().setDescription(description).build()
  }

  /**
   * Converts recursively: list element types and object field types go through this same function,
   * so nesting of any depth maps to nested Schemas.
   */
  private fun Prompt.FunctionParameterType.toProto(): Schema.Builder {
    val typeProto = Schema.newBuilder()
    // Only String enums are accepted. Any other enum type throws INVALID_ARGUMENT, which aborts
    // building the whole request.
    val type =
      when (this) {
        Prompt.FunctionParameterType.String -> Schema.Type.STRING
        Prompt.FunctionParameterType.Integer -> Schema.Type.INTEGER
        Prompt.FunctionParameterType.Number -> Schema.Type.NUMBER
        Prompt.FunctionParameterType.Boolean -> Schema.Type.BOOLEAN
        is Prompt.FunctionParameterType.List -> Schema.Type.ARRAY
        is Prompt.FunctionParameterType.Object -> Schema.Type.OBJECT
        is Prompt.FunctionParameterType.Enum ->
          if (enumType == Prompt.FunctionParameterType.String) Schema.Type.STRING
          else
            throw StatusRuntimeException(
              Status.INVALID_ARGUMENT,
              "AIDA backend currently only support String enums",
            )
      }
    typeProto.type = type

    when (this) {
      is Prompt.FunctionParameterType.List -> typeProto.setItems(elementType.toProto())
      is Prompt.FunctionParameterType.Object -> {
        // Each field goes through the type overload, which returns a builder, so nested properties
        // carry a type but no description.
        typeProto.putAllProperties(fields.mapValues { (_, field) -> field.toProto().build() })
        typeProto.addAllRequired(requiredFields)
      }

      is Prompt.FunctionParameterType.Enum -> {
        // An enum is sent as a STRING schema with the format "enum" and the allowed values.
        typeProto.format = "enum"
        typeProto.addAllEnums(values)
      }

      else -> {}
    }

    return typeProto
  }

  /**
   * Only the Parameters form of the input schema is supported, and any other form throws
   * INVALID_ARGUMENT. Parameters become the properties of an OBJECT schema. Example: a required
   * parameter a and an optional b give properties {a, b} and required [a].
   */
  @VisibleForTesting
  fun Prompt.Function.toProto(): FunctionDeclaration {
    val parameters =
      (inputSchema as? Prompt.InputSchema.Parameters)?.parameters
        ?: throw StatusRuntimeException(
          Status.INVALID_ARGUMENT,
          "AIDA backend currently does not support the full JSON input schema in $name",
        )
    // associate keeps the last entry for a repeated key, so two parameters with the same name
    // leave only the later one in properties. The required list can still name it twice.
    return FunctionDeclaration.newBuilder()
      .setName(name)
      .setDescription(description)
      .setParameters(
        Schema.newBuilder()
          .setType(Schema.Type.OBJECT)
          .putAllProperties(parameters.associate { param -> param.name to param.toProto() })
          .addAllRequired(parameters.filter { param -> param.required }.map { param -> param.name })
      )
      .build()
  }

  /**
   * Builds a chat request. History messages keep their roles, while the current message is sent
   * without a role and with the rules in front of its text.
   */
  fun conversationRequest(
    config: GenerationConfig,
    preamble: String? = null,
    history: List<Prompt.Message>,
    currentMessage: Prompt.Message,
    facts: List<Fact> = emptyList(),
    functions: List<Prompt.Function> = emptyList(),
    sessionId: String,
    rules: List<String> = emptyList(),
  ): DoConversationRequest {
    val client = client()
    // History entries whose Content has no parts, such as system, context or rule messages, are
    // filtered out before they are added.
    return DoConversationRequest.newBuilder()
      .setClient(client)
      .setOptions(
        DoConversationRequest.ConversationOptions.newBuilder().apply {
          config.maxOutputTokens?.let { maxDecodeSteps = it }
          config.temperature?.let { temperature = it }
          // The flag is inverted: enableWebSearch true sets skipSearchRag false, and a null leaves
          // the option unset.
          config.enableWebSearch?.let { skipSearchRag = !it }
          // The aida.chat.modelid system property is read on every call, so setting it overrides
          // the model id for later requests.
          System.getProperty("aida.chat.modelid")?.let { modelId = it }
        }.build()
      )
      .addAllHistoricalContexts(history.map { it.toContent() }.filter { it.partsCount > 0 })
      .addAllFacts(facts)
      .addAllFunctionDeclarations(functions.map { it.toProto() })
      .setCurrentMessage(currentMessage.toContent(setRole = false, rules = rules))
      .setMetadata(requestMetadata(sessionId, client))
      .also { builder -> config.useCase?.let { builder.clientFeature = it.toClientFeature() } }
      .setPreambleNullable(preamble)
      .build()
  }

  /**
   * Builds a feedback event tied to the original response through the trace id in the feedback
   * metadata.
   */
  fun registerChatEventRequest(feedback: ChatBotEvent.UserFeedback): RegisterClientEventRequest {
    val userFeedback =
      DoConversationClientEvent.UserFeedback.newBuilder()
        .setSentimentValue(feedback.feedbackState.asSentimentValue())
        .apply {

          // The user-input message is attached only when a comment or an issue type is present.
          // With neither, only the sentiment is sent.
          if (feedback.issueType != null || feedback.comment != null) {
            val userInput =
              DoConversationClientEvent.UserFeedback.UserInput.newBuilder().apply {
                feedback.comment?.let { setComment(it) }
                feedback.issueType?.let { setIssueType(it.toAidaProto()) }
              }
            setUserInput(userInput)
          }
        }
    val clientEvent = DoConversationClientEvent.newBuilder().setUserFeedback(userFeedback).build()

    // The event time is wall-clock milliseconds divided by 1000 with the remainder dropped:
    // 1,234,567 ms becomes 1,234 seconds, and nanos stay zero.
    val request =
      RegisterClientEventRequest.newBuilder()
        .setClient(client())
        .setEventTime(
          Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000)
        )
        .setCorrespondingAidaRpcGlobalId(feedback.metadata.traceId)
        .setDoConversationClientEvent(clientEvent)
        .build()
    return request
  }

  /**
   * Maps a rating to the integer set through setSentimentValue: NotSet is 0, Upvoted 1 and
   * Downvoted 2.
   */
  private fun MessageFeedbackModel.Rating.asSentimentValue(): Int =
    when (this) {
      MessageFeedbackModel.Rating.Upvoted -> 1
      MessageFeedbackModel.Rating.Downvoted -> 2
      MessageFeedbackModel.Rating.NotSet -> 0
    }

  /**
   * Every ActionInvoked event is recorded as a COPY_CODE interaction, whatever the action was.
   */
  fun registerChatEventRequest(action: ChatBotEvent.ActionInvoked): RegisterClientEventRequest {
    val clientEvent =
      DoConversationClientEvent.newBuilder()
        .setUserInteraction(
          DoConversationClientEvent.UserInteraction.newBuilder()
            .setInteractionType(DoConversationClientEvent.UserInteraction.InteractionType.COPY_CODE)
        )

    val request =
      RegisterClientEventRequest.newBuilder()
        .setClient(client())
        .setEventTime(
          Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000)
        )
        .setCorrespondingAidaRpcGlobalId(action.metadata.traceId)
        .setDoConversationClientEvent(clientEvent)
        .build()
    return request
  }

  /** Builds a client event request for a displayed or accepted transform result. */
  fun registerGenerateCodeClientEvent(
    event: TransformResultEvent,
    clock: Clock = Clock.System,
  ): RegisterClientEventRequest {
    // A display becomes an impression, and both partial and full acceptance become the same empty
    // acceptance message.
    val clientEvent =
      GenerateCodeClientEvent.newBuilder()
        .apply {
          when (event) {
            is TransformResultEvent.Display ->
              setUserImpression(GenerateCodeClientEvent.UserImpression.newBuilder().build())
            is TransformResultEvent.AcceptPart,
            is TransformResultEvent.AcceptAll ->
              setUserAcceptance(GenerateCodeClientEvent.UserAcceptance.newBuilder().build())
          }
        }
        .build()
    // A missing metadata entry, or one of another type, falls back to SmlMetadata.NONE, and that
    // object's trace id is sent.
    val metadata =
      event.transformResult.metadata["SML_METADATA"]
        as? SmlMetadata
        ?: SmlMetadata.NONE

    // The event time is rebuilt as the request's creation time plus durationSinceRequest. Example:
    // a request created 30 s ago with a duration of 5 s gives now − 30 s + 5 s, which is 25 s ago.
    // The clock parameter lets a caller supply a fixed time.
    val request =
      RegisterClientEventRequest.newBuilder()
        .setClient(client())
        .setEventTime(
          clock
            .now()
            .minus(event.transformResult.originalRequest.creationTimeMark.elapsedNow())
            .plus(event.durationSinceRequest)
            .let { Timestamp.newBuilder().setSeconds(it.epochSeconds) }
        )
        .setCorrespondingAidaRpcGlobalId(metadata.traceId)
        .setGenerateCodeClientEvent(clientEvent)
        .build()
    return request
  }

  /**
   * If the system property is set, exactly "ANDROID_STUDIO_TESTERS" selects the testers client and
   * any other value selects GENERAL. The inner return exits client() directly. If the property is
   * absent, the IDE decides.
   */
  fun client(): AIDAClient {
    return System.getProperty("aida.api.set.client")?.let { value ->
      return if (value == "ANDROID_STUDIO_TESTERS") AIDAClient.ANDROID_STUDIO_TESTERS
      else AIDAClient.GENERAL
    }
      ?: clientForCurrentIde()
  }

  /**
   * Unit test mode always reports ANDROID_STUDIO without consulting the authenticator.
   */
  private fun clientForCurrentIde(): AIDAClient =
    if (ApplicationManager.getApplication().isUnitTestMode) AIDAClient.ANDROID_STUDIO
    else
      if (Authenticator.current().clientIsStudio()) AIDAClient.ANDROID_STUDIO else AIDAClient.GENERAL

  @VisibleForTesting
  fun requestMetadata(
    sessionId: String,
    client: AIDAClient,
    channel: ChannelStatus = UpdateSettings.getInstance().selectedChannelStatus,
    version: String = ApplicationInfo.getInstance().strictVersion,
  ): RequestMetadata {
    // A testers client wins over the update channel. Otherwise the release channel maps to PUBLIC
    // and every other channel to BETA.
    val userTier =
      if (client == AIDAClient.ANDROID_STUDIO_TESTERS) UserTier.TESTERS
      else if (channel == ChannelStatus.RELEASE) UserTier.PUBLIC else UserTier.BETA

    return RequestMetadata.newBuilder()
      .setStringSessionId(sessionId)
      .setUserTier(userTier)
      .setClientVersion(version)
      .build()
  }

  /**
   * Prints the message in protobuf text format into a StringBuffer and returns it as a string.
   */
  fun GeneratedMessageV3.textProto(): String =
    StringBuffer().also { TextFormat.printer().print(this, it) }.toString()

}
