/*
 * Builds AiCode protobuf requests from the IDE's prompt model: encode turns a Prompt and
 * GenerationConfig into a GenerateContentRequest, and sendTelemetryRequest turns a thumbs-up or
 * thumbs-down rating into a SendTelemetryRequest. In encode, system and rule text go into one
 * system instruction. Every other message becomes a Content through an overloaded toProtoContent,
 * and these overloads share toProtoParts for chunk conversion. Function declarations pass through
 * toFunctionDeclaration and the recursive toSchema extensions. The object keeps no state between
 * calls, so each call builds a new request from its arguments alone.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.studio.ml.prompting.FunctionCallingProtobufAdapter
import com.android.studio.ml.prompting.ruleTexts
import com.android.studio.ml.prompting.systemText
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.ThinkingConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.Prompt.ContextFile
import com.android.tools.idea.studiobot.prompts.Prompt.ContextMessage
import com.android.tools.idea.studiobot.prompts.Prompt.FunctionCallMessage
import com.android.tools.idea.studiobot.prompts.Prompt.FunctionResponseMessage
import com.android.tools.idea.studiobot.prompts.Prompt.MemoryMessage
import com.android.tools.idea.studiobot.prompts.Prompt.ModelMessage
import com.android.tools.idea.studiobot.prompts.Prompt.RuleMessage
import com.android.tools.idea.studiobot.prompts.Prompt.SystemMessage
import com.android.tools.idea.studiobot.prompts.Prompt.UserMessage
import com.google.gca.aicode.Content
import com.google.gca.aicode.FunctionCallingConfig
import com.google.gca.aicode.FunctionDeclaration
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerationConfigKt
import com.google.gca.aicode.Part
import com.google.gca.aicode.Schema
import com.google.gca.aicode.SendTelemetryRequest
import com.google.gca.aicode.SuggestionInteraction
import com.google.gca.aicode.Tool
import com.google.gca.aicode.Type
import com.google.gca.aicode.aiCodeConfig
import com.google.gca.aicode.blob
import com.google.gca.aicode.content
import com.google.gca.aicode.feedbackMetric
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.functionCallingConfig
import com.google.gca.aicode.functionDeclaration
import com.google.gca.aicode.functionResponse
import com.google.gca.aicode.functionResponseBlob
import com.google.gca.aicode.functionResponsePart
import com.google.gca.aicode.generateContentRequest
import com.google.gca.aicode.generationConfig
import com.google.gca.aicode.part
import com.google.gca.aicode.schema
import com.google.gca.aicode.sendTelemetryRequest
import com.google.gca.aicode.suggestionInteraction
import com.google.gca.aicode.thinkingConfig
import com.google.gca.aicode.tool
import com.google.gca.aicode.toolConfig
import com.google.protobuf.ByteString
import com.google.protobuf.struct
import com.google.protobuf.timestamp
import com.google.protobuf.value

/**
 * A stateless singleton; its helpers are pure conversions from prompt and feedback types to the
 * generated protobuf DSL builders.
 */
internal object AiCodeTypeEncoder {
  /**
   * Converts the given [prompt] and [config] into a [GenerateContentRequest].
   *
   * @param prompt The prompt for the request.
   * @param config The generation config for the request.
   * @param aiCodeExperience The AiCode experience to use with this request. Should be `null` if
   *   AiCode is being used in proxy mode. See [proxyModeModel] for more details.
   * @param proxyModeModel The model to use with this request while AiCode is being used in proxy
   *   mode. When `null`, AiCode will be used in its canonical setting. Only one of
   *   [aiCodeExperience] and `proxyModeModel` may be null (one may not be specified).
   * @param sessionIdProvider Callback to get the Id for the current session. Satisfying adapter is
   *   [SessionIdProvider].
   */
  fun encode(
    prompt: Prompt,
    config: GenerationConfig,
    aiCodeExperience: AiCodeExperience?,
    proxyModeModel: String? = null,
    sessionIdProvider: () -> String = { SessionIdProvider.sessionId },
  ): GenerateContentRequest {
    // Together with the next check, this requires exactly one of the two arguments. Passing
    // neither or both throws IllegalArgumentException before any part of the request is built.
    require(aiCodeExperience != null || proxyModeModel != null) {
      "Please provide one of 'aiCodeExperience' or 'proxyModeMode'."
    }
    require(!(aiCodeExperience != null && proxyModeModel != null)) {
      "Only one of 'aiCodeExperience' or 'proxyModeMode' could be used"
    }
    return generateContentRequest {
      // The aicode config is always present, but experience is set only outside proxy mode. In
      // proxy mode the config stays empty and the model field is set instead.
      aicode = aiCodeConfig { aiCodeExperience?.let { experience = it.id } }
      proxyModeModel?.let { model = it }

      // The fixed assistant preamble is handed to systemText along with all messages. The result
      // can still be empty, and the check below allows for that.
      val systemMsgText =
        systemText(
          prompt.messages,
          "\nThe assistant is embedded inside Android Studio, the IDE for developing\n" +
            "Android applications.\n\n" +
            "It should give concise answers to very simple questions, but provide thorough responses\n" +
            "to more complex and open ended questions. It adopts a tone used in the official\n" +
            "Android developer documentation at developer.android.com.\n\n" +
            "It provides relevant code snippets where applicable. Unless otherwise requested by\n" +
            "the user, code snippets are offered in Kotlin and use the modern Jetpack libraries\n" +
            "and patterns, following modern Android development practices.\n\n" +
            "While the assistant is embedded inside the IDE, it cannot actually see the user's\n" +
            "code unless users explicitly share it with the assistant. The IDE provides settings\n" +
            "that allow the user to control whether source code is visible to the assistant.\n" +
            "The IDE also allows more fine grained privacy controls via the use of a .aiexclude\n" +
            "file.\n\n" +
            "There will be an <ide_context> tag appearing in the conversation at times. This\n" +
            "is not coming from the user, but instead injected by the system as important\n" +
            "contextual information (such as file contents or IDE events) to help you answer\n" +
            "the user's request.\n",
        )
      // systemInstruction is set only when there is system text or at least one rule text. When
      // both are empty, the request carries no system instruction at all.
      if (systemMsgText.isNotEmpty() || ruleTexts(prompt).isNotEmpty()) {
        // The system text and the rule texts together form the system instruction.
        systemInstruction = content {
          role = Role.User.toString()

          if (systemMsgText.isNotEmpty()) {
            // The system text comes first and the rule texts follow in the order ruleTexts returns
            // them.
            parts += part { text = systemMsgText }
          }

          parts += ruleTexts(prompt).map { ruleText -> part { text = ruleText } }
        }
      }

      // Message order is kept. System and rule messages are skipped because they already went into
      // the system instruction. A model message that converts to no parts returns null, and
      // mapNotNull drops it.
      contents +=
        prompt.messages.mapNotNull { message ->
          when (message) {
            is SystemMessage -> null // Handled above
            is RuleMessage -> null // Handled above
            is ContextMessage -> toProtoContent(message)
            is MemoryMessage -> toProtoContent(message)
            is UserMessage -> toProtoContent(message)
            is ModelMessage -> toProtoContent(message)
            is FunctionCallMessage -> toProtoContent(message)
            is FunctionResponseMessage -> toProtoContent(message)
          }
        }

      // One Tool carries both the search flag and every function declaration. enableWebSearch is
      // nullable, so comparing with true treats null as disabled. No tool is added when search is
      // off and there are no functions.
      if (config.enableWebSearch == true || prompt.functions.isNotEmpty()) {
        tools += tool {
          if (config.enableWebSearch == true) {
            googleSearch = Tool.GoogleSearch.getDefaultInstance()
          }
          if (prompt.functions.isNotEmpty()) {
            functionDeclarations += prompt.functions.map { toFunctionDeclaration(it) }
          }
        }
      }

      // The tool config is sent only when functions are declared. Each prompt calling mode maps to
      // the proto mode of the same name.
      if (prompt.functions.isNotEmpty()) {
        toolConfig = toolConfig {
          this.functionCallingConfig = functionCallingConfig {
            mode =
              when (prompt.functionCallingMode) {
                Prompt.FunctionCallingMode.AUTO -> FunctionCallingConfig.Mode.AUTO
                Prompt.FunctionCallingMode.ANY -> FunctionCallingConfig.Mode.ANY
                Prompt.FunctionCallingMode.NONE -> FunctionCallingConfig.Mode.NONE
              }
          }
        }
      }

      // candidateCount is always copied. maxOutputTokens, temperature and thinkingConfig are set
      // only when present, so absent values leave the proto fields at their defaults.
      generationConfig = generationConfig {
        candidateCount = config.candidateCount
        config.maxOutputTokens?.let { maxOutputTokens = it }
        config.temperature?.let { temperature = it }
        stopSequences += config.stopSequences
        config.thinkingConfig?.toProto()?.let { thinkingConfig = it }
      }

      // The provider is called once per encode. The default reads SessionIdProvider.sessionId, and
      // callers may pass a fixed lambda instead.
      sessionId = sessionIdProvider()

      // A use_case label holding the use case id is added only when config.useCase is non-null.
      // Otherwise no labels are added.
      labels.putAll(config.useCase?.let { mapOf("use_case" to it.id) } ?: emptyMap())
    }
  }

  /**
   * Returns null when both fields are unset, so encode leaves thinkingConfig off the request.
   * Otherwise only the non-null fields are copied. For example, a budget of 1024 with
   * includeThoughts null yields a config that sets only thinkingBudget.
   */
  private fun ThinkingConfig.toProto(): com.google.gca.aicode.GenerationConfig.ThinkingConfig? {
    return if (includeThoughts == null && thinkingBudget == null) null
    else
      GenerationConfigKt.thinkingConfig {
        this@toProto.includeThoughts?.let { includeThoughts = it }
        this@toProto.thinkingBudget?.let { thinkingBudget = it }
      }
  }

  /**
   * Text and code chunks both become plain text parts. Blob chunks become inline data, with their
   * bytes copied into a ByteString. Thought chunks are dropped. The output keeps the order of the
   * input chunks, minus any thoughts.
   */
  private fun toProtoParts(chunks: List<Prompt.Chunk>): List<Part> {
    return chunks.mapNotNull { chunk ->
      when (chunk) {
        is Prompt.TextChunk ->
          part {
            text = chunk.text
            // The thought signature is attached only when ThoughtSignature.toProto returns a
            // non-null value.
            ThoughtSignature.toProto(chunk.thoughtSignature)?.let { thoughtSignature = it }
          }
        is Prompt.CodeChunk -> {
          part {
            text = chunk.text
            ThoughtSignature.toProto(chunk.thoughtSignature)?.let { thoughtSignature = it }
          }
        }
        is Prompt.BlobChunk ->
          part {
            inlineData = blob {
              mimeType = chunk.mimeType.toString()
              data = ByteString.copyFrom(chunk.data)
            }
          }
        is Prompt.ThoughtChunk -> null // Thoughts are left out of the chat history.
      }
    }
  }

  /**
   * Memory content is sent in the user role, just like ordinary user turns.
   */
  private fun toProtoContent(message: MemoryMessage): Content {
    return content {
      role = Role.User.toString()
      parts += toProtoParts(message.chunks)
    }
  }

  private fun toProtoContent(message: RuleMessage): Content {
    return content {
      role = Role.User.toString()
      parts += toProtoParts(message.chunks)
    }
  }

  private fun toProtoContent(message: UserMessage): Content {
    return content {
      role = Role.User.toString()
      parts += toProtoParts(message.chunks)
    }
  }

  /**
   * Returns null when no parts remain. For example, a model message made only of ThoughtChunks
   * would otherwise become an empty model turn.
   */
  private fun toProtoContent(message: ModelMessage): Content? {
    val parts = toProtoParts(message.chunks)
    return if (parts.isEmpty()) null
    else
      content {
        role = Role.Model.toString()
        this.parts += parts
      }
  }

  /**
   * The message's own chunks come first. They are followed by one extra text part that lists the
   * attached files. With an empty file list, that part holds only the introductory prefix, because
   * joinToString still emits its prefix.
   */
  private fun toProtoContent(message: ContextMessage): Content {
    return content {
      role = Role.User.toString()
      parts += toProtoParts(message.chunks)
      parts += part { text = fileContext(message.files) }
    }
  }

  /**
   * Joins the file blocks with a blank line between them, after a single introductory sentence.
   * Each block gives the file's path, then its text inside a fenced code block. trimMargin strips
   * everything up to the leading bar on each template line.
   */
  fun fileContext(files: List<ContextFile>): String =
    files.joinToString(
      separator = "\n\n",
      prefix = "Consider the queries below in the context of the following files.\n\n",
    ) {
      """
      |File path: ${it.virtualFile.path}
      |File Contents:
      |```
      |${it.fileText}
      |```
    """.trimMargin()
    }

  /**
   * A function call is replayed as a model-role turn with a single part. The arguments are
   * converted by FunctionCallingProtobufAdapter, and the thought signature, if any, sits on that
   * same part.
   */
  private fun toProtoContent(message: FunctionCallMessage): Content {
    return content {
      role = Role.Model.toString()
      parts += part {
        functionCall = functionCall {
          name = message.name
          args = FunctionCallingProtobufAdapter.argsToProtoStruct(message)
        }
        ThoughtSignature.toProto(message.thoughtSignature)?.let { thoughtSignature = it }
      }
    }
  }

  /**
   * The response is sent in the user role. Text and code chunks become string fields of the
   * response struct. Blob chunks are attached as separate inline parts of the function response.
   */
  private fun toProtoContent(message: FunctionResponseMessage): Content {
    return content {
      role = Role.User.toString()
      parts += part {
        functionResponse = functionResponse {
          name = message.name
          response = struct {
            message.chunks.forEach { chunk ->
              val resultKey = if (fields.size > 0) "result.${fields.size}" else "result"
              when (chunk) {
                is Prompt.CodeChunk -> fields[resultKey] = value { stringValue = chunk.text }
                is Prompt.TextChunk -> fields[resultKey] = value { stringValue = chunk.text }
                is Prompt.BlobChunk -> {} // Images handled separately
                is Prompt.ThoughtChunk -> {} // Thoughts are not sent back.
              }
            }
          }

          // Images go into the functionResponse's own parts list, not the outer Part, and they
          // keep their order among the blob chunks.
          message.chunks.filterIsInstance<Prompt.BlobChunk>().forEach { image ->
            parts += functionResponsePart {
              inlineData = functionResponseBlob {
                mimeType = image.mimeType.toString()
                data = ByteString.copyFrom(image.data)
              }
            }
          }
        }
      }
    }
  }

  /**
   * The input schema is sent either as a structured Schema built from the parameter list or as a
   * JSON schema converted by the adapter. Exactly one of the two fields is set.
   */
  private fun toFunctionDeclaration(promptFunction: Prompt.Function): FunctionDeclaration {
    return functionDeclaration {
      name = promptFunction.name
      description = promptFunction.description
      when (val s = promptFunction.inputSchema) {
        is Prompt.InputSchema.Parameters -> parameters = toProtoSchema(s)
        is Prompt.InputSchema.Json -> parametersJsonSchema = FunctionCallingProtobufAdapter.toProtoJsonSchema(s)
      }
    }
  }

  /**
   * The top level is always an OBJECT schema. Its required list holds the names of required
   * parameters in their declared order. If two parameters share a name, associate keeps the last
   * one's schema.
   */
  private fun toProtoSchema(parameters: Prompt.InputSchema.Parameters): Schema {
    return Schema.newBuilder()
      .setType(Type.OBJECT)
      .putAllProperties(parameters.parameters.associate { it.name to it.toSchema() })
      .addAllRequired(parameters.parameters.filter { it.required }.map { it.name })
      .build()
  }

  private fun Prompt.FunctionParameter.toSchema(): Schema {
    // The parameter's description is layered onto the schema built from its type.
    return this.type.toSchema().toBuilder().setDescription(this.description).build()
  }

  /**
   * Converts types recursively. Objects convert each field and copy requiredFields, and lists
   * convert their element type. Enums are sent as STRING with the allowed values listed.
   */
  private fun Prompt.FunctionParameterType.toSchema(): Schema {
    return schema {
      when (this@toSchema) {
        is Prompt.FunctionParameterType.String -> type = Type.STRING
        is Prompt.FunctionParameterType.Integer -> type = Type.INTEGER
        is Prompt.FunctionParameterType.Boolean -> type = Type.BOOLEAN
        is Prompt.FunctionParameterType.Number -> type = Type.NUMBER
        is Prompt.FunctionParameterType.Object -> {
          type = Type.OBJECT
          properties.putAll(this@toSchema.fields.mapValues { it.value.toSchema() })
          required += this@toSchema.requiredFields
        }
        is Prompt.FunctionParameterType.List -> {
          type = Type.ARRAY
          items = this@toSchema.elementType.toSchema()
        }
        is Prompt.FunctionParameterType.Enum -> {
          type = Type.STRING
          `enum` += this@toSchema.values
        }
      }
    }
  }

  /**
   * Only Upvoted and Downvoted produce a request; any other rating returns null, so nothing is
   * sent.
   */
  fun sendTelemetryRequest(feedback: ChatBotEvent.UserFeedback): SendTelemetryRequest? {
    if (
      feedback.feedbackState != MessageFeedbackModel.Rating.Upvoted &&
        feedback.feedbackState != MessageFeedbackModel.Rating.Downvoted
    ) {
      return null
    }

    // A safe cast: metadata from another backend yields null here instead of throwing.
    val feedbackData = feedback.metadata.backendSpecificData as? AiCodeMetadata

    return sendTelemetryRequest {
      this.feedbackMetrics += feedbackMetric {
        // Records the time in seconds which has passed since the epoch. Some granularity is lost due
        // to the conversion from milliseconds.
        eventTime = timestamp { seconds = System.currentTimeMillis() / 1000 }
        // When no AiCode metadata is present, this falls back to an empty responseId.
        responseId = feedbackData?.responseId ?: ""
        suggestionInteraction = suggestionInteraction { this.interaction = feedback.feedbackState.toProto() }
      }
    }
  }

  /**
   * Since sendTelemetryRequest returns early for NotSet, only the thumbs-up and thumbs-down
   * branches are reached from that method.
   */
  private fun MessageFeedbackModel.Rating.toProto() =
    when (this) {
      MessageFeedbackModel.Rating.Upvoted -> SuggestionInteraction.InteractionType.THUMBS_UP
      MessageFeedbackModel.Rating.Downvoted -> SuggestionInteraction.InteractionType.THUMBS_DOWN
      MessageFeedbackModel.Rating.NotSet -> SuggestionInteraction.InteractionType.UNRECOGNIZED
    }
}
