/*
 * collectChatSuspend builds the metadata and the InvocationContext once, then collects the agent's
 * content stream and emits chunks in the order the content arrives. All Markdown goes through one
 * FenceSplitter per run, which keeps the fence state and a held-back partial line across feed
 * calls. Before any thought, tool call or tool response, flush emits what the splitter still
 * holds, so earlier text never shows up after a later event. toolOf and imageOf supply a tool
 * call's tool and the decoded image of a tool response.
 */
package com.android.studio.ml.bot

import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.history.Session
import com.android.studio.ml.bot.parse.guessToolResponseMimeType
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.SessionContextUsage
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Runs [agent] on [prompt] with [chatModel] and turns what it streams into conversation chunks: text split
 * into Markdown and code-block chunks at the code fences, thoughts, tool calls and their responses (whose file
 * changes also go to the changes drawer), citations and the files used. All chunks carry the model's
 * metadata.
 */
fun collectChatSuspend(
  chatModel: Model?,
  attachments: List<Attachment>,
  project: Project,
  errorHandler: ErrorHandler,
  conversationId: String,
  session: Session,
  prompt: Prompt,
  config: GenerationConfig?,
  agent: Agent,
  agentChangesDrawerState: AgentChangesDrawerState?,
  contextSharingAllowed: Boolean,
  initialChecksums: Map<String, Long>,
): Flow<SmlConversation> = flow {
  // Without a model, every model field of the metadata is null and feedback is off.
  val modelConfig = chatModel?.config()
  val metadata =
    SmlMetadata(
      modelProviderClass = modelConfig?.providerClass,
      modelProviderId = modelConfig?.providerName,
      modelId = modelConfig?.id,
      modelDisplayName = modelConfig?.displayName,
      isFeedbackSupported = modelConfig?.isFeedbackSupported ?: false,
      chatSessionId = session.sessionInfo.id,
      conversationId = conversationId,
    )
  // Only images whose painter has loaded go to the agent; the others are dropped.
  val images =
    attachments.filterIsInstance<ImageAttachment>().mapNotNull { image ->
      (image.painter.value as? LoadablePainter.Loaded)?.let { Blob(mimeType = image.mimeType, data = it.imageBytes) }
    }
  // A session without an id uses conversationId, both as the agent's session id and for the usage
  // report.
  val context =
    InvocationContext.create(
      project = project,
      sessionId = session.sessionInfo.id ?: conversationId,
      model = chatModel,
      generationConfig = config ?: GenerationConfig.defaultForAgent(),
      imageAttachments = images,
      // The chat shows how much of the model's context window the session uses.
      tokenUsageReporter = { tokens -> SessionContextUsage.getInstance(project).report(session.sessionInfo.id ?: conversationId, tokens, (modelConfig?.inputTokenLimit ?: 0).toLong()) },
      initialChecksums = initialChecksums,
    )
  // One splitter serves the whole run, so a fence opened in one text piece stays open across later
  // pieces.
  val splitter = FenceSplitter(conversationId, metadata)
  agent.run(context, prompt).collect { content ->
    when (content) {
      is Content.TextContent -> {
        // A piece's citations and file usage follow its text chunks; file usage goes out only when
        // it names at least one file.
        splitter.feed(content.markdown).forEach { emit(it) }
        if (content.references.isNotEmpty()) emit(SmlConversation.CitationsChunk(conversationId, content.references, metadata))
        content.fileUsage?.takeIf { it.includedFiles.isNotEmpty() }?.let {
          emit(SmlConversation.FileUsageChunk(conversationId, it, metadata))
        }
      }
      is Content.Thought -> {
        // flush emits held-back text ahead of the thought but does not reset the fence state, so
        // text after the thought continues any code block that was open.
        splitter.flush().forEach { emit(it) }
        emit(SmlConversation.ThoughtChunk(content.text, conversationId, metadata, thoughtSignature = content.thoughtSignature))
      }
      is Content.FunctionCall -> {
        splitter.flush().forEach { emit(it) }
        emit(
          SmlConversation.ToolCallChunk(
            conversationId = conversationId,
            toolCallId = content.id,
            tool = toolOf(content, project),
            toolHandler = content.toolHandler as? ToolHandler,
            args = content.args,
            metadata = metadata,
          )
        )
      }
      is Content.FunctionCallResponse -> {
        splitter.flush().forEach { emit(it) }
        val call = content.call
        // The status is matched by name against Response.ToolExecutionStatus; a name with no match
        // becomes ERROR_OCCURRED.
        val status =
          Response.ToolExecutionStatus.entries.firstOrNull { it.name == content.status.name } ?: Response.ToolExecutionStatus.ERROR_OCCURRED
        val text = content.text.orEmpty()
        // An error response keeps only the text, while a success also carries the blob.
        val response = if (status.isError()) Response.error(text, status) else Response.success(text, content.blob, status)
        val fileChanges = content.fileChanges.orEmpty()
        emit(
          SmlConversation.ToolCallResponseChunk(
            conversationId = conversationId,
            toolCallId = call.id,
            tool = toolOf(call, project),
            args = call.args,
            response = response,
            responseMimeType = guessToolResponseMimeType(text, call.name, call.args),
            image = content.blob?.let { imageOf(it) },
            metadata = metadata,
            responseStatus = content.status.toToolCallResponseStatus(),
            fileChanges = fileChanges,
          )
        )
        // The drawer gets the changes after the response chunk is emitted, and only when there are
        // changes and a drawer state was given.
        if (fileChanges.isNotEmpty()) agentChangesDrawerState?.addFileChanges(fileChanges, call.id, metadata)
      }
      else -> Unit
    }
  }
  // Emits text still held back when the stream ends, such as a last line starting with a backtick.
  splitter.flush().forEach { emit(it) }
}

/** The tool the model called: the one the call carries, else the registered tool of that name. */
private fun toolOf(call: Content.FunctionCall, project: Project): Tool<*> =
  call.tool as? Tool<*>
    ?: ToolsProvider.getTools(project).firstOrNull { it.name == call.name }
    ?: object : Tool<Any> {
      override val name: String = call.name
    }

/**
 * Any failure, such as bytes that don't decode as an image, gives null, and the response then goes
 * without an image. The id is the content hash of the bytes, so equal images get equal ids.
 */
private fun imageOf(blob: Blob): ImageAttachment? =
  runCatching {
    Attachment.InMemoryImage(
      blob.data.contentHashCode().toString(),
      null,
      blob.mimeType,
      MutableStateFlow(LoadablePainter.Loaded(BitmapPainter(blob.data.decodeToImageBitmap()), blob.data)),
    )
  }.getOrNull()

/**
 * Splits streamed Markdown into text and code-block chunks at fence lines (```lang ... ```). A line that may
 * still become a fence is held back until it is complete.
 */
private class FenceSplitter(private val conversationId: String, private val metadata: SmlMetadata) {
  // Text after the last newline that has not been passed on yet.
  private val pending = StringBuilder()
  // Language of the open fence; set when a fence opens and not cleared when it closes.
  private var codeLanguage: MimeType? = null
  private var inCode = false

  // Complete lines are handled one at a time. For example, feeding "a\n```kt\nval x" emits text
  // "a\n", opens a fence for "kt", and passes "val x" on as code at once, because it doesn't start
  // with a backtick.
  fun feed(text: String): List<SmlConversation.ResponseChunk> {
    pending.append(text)
    val out = Output()
    while (true) {
      val newline = pending.indexOf("\n")
      if (newline < 0) break
      val line = pending.substring(0, newline + 1)
      pending.delete(0, newline + 1)
      line(line, out)
    }
    // A partial line is passed on at once unless it may be the start of a fence.
    if (pending.isNotEmpty() && !pending.trimStart().startsWith("`")) {
      out.add(pending.toString(), inCode)
      pending.clear()
    }
    return out.chunks()
  }

  fun flush(): List<SmlConversation.ResponseChunk> {
    val out = Output()
    if (pending.isNotEmpty()) {
      val rest = pending.toString()
      pending.clear()
      // A leftover that starts with three backticks is handled as a fence line; anything else,
      // including a lone backtick, goes out as text or code according to the current state.
      if (rest.trim().startsWith("```")) line(rest, out) else out.add(rest, inCode)
    }
    return out.chunks()
  }

  private fun line(line: String, out: Output) {
    val trimmed = line.trim()
    // Fence lines are never emitted; any line whose trimmed text starts with three backticks
    // toggles the state, so text after a closing fence's backticks is ignored.
    if (trimmed.startsWith("```")) {
      if (inCode) {
        inCode = false
      } else {
        inCode = true
        // The text after the backticks picks the language; an empty one gives null.
        codeLanguage = languageOf(trimmed.removePrefix("```").trim())
      }
    } else {
      out.add(line, inCode)
    }
  }

  // Joins consecutive pieces of the same kind, so one call yields alternating text and code chunks
  // rather than one chunk per line.
  private inner class Output {
    private val parts = mutableListOf<Pair<Boolean, StringBuilder>>()

    fun add(text: String, code: Boolean) {
      if (parts.lastOrNull()?.first == code) parts.last().second.append(text) else parts += code to StringBuilder(text)
    }

    /**
     * Every code chunk of a call gets codeLanguage as it stands when the call ends.
     */
    fun chunks(): List<SmlConversation.ResponseChunk> =
      parts.map { (code, text) ->
        if (code) SmlConversation.CodeChunk(text.toString(), conversationId, metadata, codeLanguage)
        else SmlConversation.TextChunk(text.toString(), conversationId, metadata)
      }
  }

  private fun languageOf(info: String): MimeType? {
    if (info.isEmpty()) return null
    val name = info.lowercase()
    // The lowercased info text is matched first against each known type's Markdown name, then
    // against the aliases; "SH" becomes "sh" and, unless a known type has that name, maps to
    // SHELL. Unknown names give null.
    return KNOWN.firstOrNull { markdownLanguageName(it) == name } ?: ALIASES[name]
  }

  private companion object {
    val KNOWN =
      listOf(
        MimeType.KOTLIN, MimeType.JAVA, MimeType.XML, MimeType.JSON, MimeType.GROOVY, MimeType.TOML, MimeType.PROPERTIES,
        MimeType.PROTO, MimeType.C, MimeType.CPP, MimeType.PYTHON, MimeType.SHELL, MimeType.SQL, MimeType.JAVASCRIPT,
        MimeType.TYPESCRIPT, MimeType.RUST, MimeType.DART, MimeType.DIFF, MimeType.TEXT, MimeType.MARKDOWN, MimeType.AIDL,
        MimeType.AGSL, MimeType.PROGUARD, MimeType.REGEX,
      )
    /**
     * Short names map to a type here, including GRADLE and GRADLE_KTS, which KNOWN doesn't list.
     */
    val ALIASES =
      mapOf("kt" to MimeType.KOTLIN, "kts" to MimeType.GRADLE_KTS, "gradle" to MimeType.GRADLE, "py" to MimeType.PYTHON,
            "sh" to MimeType.SHELL, "bash" to MimeType.SHELL, "js" to MimeType.JAVASCRIPT, "ts" to MimeType.TYPESCRIPT)
  }
}
