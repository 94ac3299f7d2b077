/*
 * Turns a code block from a chat response into a CodeChunk that carries suggested editor actions.
 * parseCode settles on a language from the caller's hint and the LanguageRecognizer. It returns a
 * plain chunk when no language is known or the project is in dumb mode; otherwise it builds an
 * empty PSI file of that language as context and hands off to parseCodeWithContext. That method
 * picks a CodeBlockParser for the normalized type, falls back to a plain chunk when there is no
 * parser or it fails, reports a parse metric, and appends the constructor's extra actions.
 */
package com.android.studio.ml.bot.parse

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlConversation.ResponseChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.MimeType.Companion.AGSL
import com.android.tools.idea.studiobot.MimeType.Companion.AIDL
import com.android.tools.idea.studiobot.MimeType.Companion.C
import com.android.tools.idea.studiobot.MimeType.Companion.CPP
import com.android.tools.idea.studiobot.MimeType.Companion.DART
import com.android.tools.idea.studiobot.MimeType.Companion.GRADLE
import com.android.tools.idea.studiobot.MimeType.Companion.GRADLE_KTS
import com.android.tools.idea.studiobot.MimeType.Companion.JAVA
import com.android.tools.idea.studiobot.MimeType.Companion.JAVASCRIPT
import com.android.tools.idea.studiobot.MimeType.Companion.JSON
import com.android.tools.idea.studiobot.MimeType.Companion.KOTLIN
import com.android.tools.idea.studiobot.MimeType.Companion.MANIFEST
import com.android.tools.idea.studiobot.MimeType.Companion.PROGUARD
import com.android.tools.idea.studiobot.MimeType.Companion.PROPERTIES
import com.android.tools.idea.studiobot.MimeType.Companion.PROTO
import com.android.tools.idea.studiobot.MimeType.Companion.PYTHON
import com.android.tools.idea.studiobot.MimeType.Companion.REGEX
import com.android.tools.idea.studiobot.MimeType.Companion.RUST
import com.android.tools.idea.studiobot.MimeType.Companion.SHELL
import com.android.tools.idea.studiobot.MimeType.Companion.SQL
import com.android.tools.idea.studiobot.MimeType.Companion.SVG
import com.android.tools.idea.studiobot.MimeType.Companion.TEXT
import com.android.tools.idea.studiobot.MimeType.Companion.TOML
import com.android.tools.idea.studiobot.MimeType.Companion.TYPESCRIPT
import com.android.tools.idea.studiobot.MimeType.Companion.UNKNOWN
import com.android.tools.idea.studiobot.MimeType.Companion.XML
import com.android.tools.idea.studiobot.mimetype.base
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.android.tools.idea.studiobot.mimetype.normalize
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory

/**
 * extraCodeActions are appended only on the parseCodeWithContext path, so chunks built by
 * parseCode's dumb-mode or no-language branch never receive them.
 */
class BotCodeParserImpl(private val extraCodeActions: List<CodeBlockAction> = listOf()) :
    BotCodeParser {

  private fun makeDefaultCodeChunk(
    text: String,
    conversationId: String,
    metadata: SmlMetadata,
    language: MimeType? = null
  ) = CodeChunk(text, conversationId, metadata, language)

  fun parseCodeWithContext(
    text: String,
    language: MimeType?,
    context: PsiElement?,
    project: Project,
    conversationId: String,
    metadata: SmlMetadata,
    prevChunks: List<ResponseChunk> = emptyList()
  ): CodeChunk {
    val normalized = language?.normalize()
    // A parser registered for the normalized type wins; the when below runs only when that lookup
    // gives null, and a null normalized type falls to its else branch.
    val parser =
      normalized?.let { CodeBlockParser.getInstance(it) }
        ?: when (normalized) {
          AIDL,
          AGSL,
          TOML,
          JSON,
          SVG,
          PROPERTIES -> DefaultCodeParser(true, true, true)

          // language!! cannot throw here because a non-null normalized value implies a non-null
          // language; proto gets actions only when the IDE maps it to a real language rather than
          // plain text.
          PROTO ->
            if (language!!.ideLanguage() != PlainTextLanguage.INSTANCE)
              DefaultCodeParser(true, true, true)
            else null

          XML,
          KOTLIN,
          JAVA,
          GRADLE,
          GRADLE_KTS,
          MANIFEST -> CodeBlockParser.getInstance(normalized)

          // These types get no parser, so they end as a default chunk reported with success false.
          C,
          CPP,
          TEXT,
          UNKNOWN -> null

          // SQL and regex blocks offer insert and scratch file but not a new file.
          SQL,
          REGEX -> DefaultCodeParser(true, false, true)

          // These get insert and new-file actions but no scratch file.
          PROGUARD,
          RUST,
          JAVASCRIPT,
          TYPESCRIPT,
          DART,
          PYTHON,
          SHELL -> DefaultCodeParser(true, true)

          else -> null
        }

    // success becomes false whenever no chunk comes from a parser (no parser, a null result, or an
    // exception), while errorWhileParsing is set only for an exception, so the metric can tell
    // these cases apart.
    var errorWhileParsing = false
    var success = true
    val parseResult =
      try {
        // may return null
        parser?.parse(text, conversationId, metadata, language!!, project, context)
      } catch (t: Throwable) {
        // Cancellation must propagate to the IDE rather than be logged and swallowed like other
        // failures.
        if (t is ProcessCanceledException) {
          throw t
        }
        Logger.getInstance(BotCodeParserImpl::class.java).warn(t)
        errorWhileParsing = true
        null
      } ?: run {
        success = false
        makeDefaultCodeChunk(text, conversationId, metadata, language)
      }

    // Single-line blocks are never reported.
    val singleLine = text.lines().size == 1
    // Responses this long are likely cut off at the decode limit, so they are not reported.
    val truncated = (prevChunks + parseResult).sumOf { it.text?.length ?: 0 } > 6144
    // For example, earlier chunks totalling 6000 characters plus a 200-character block give 6200,
    // over 6144, so no event is logged; chunks with null text count as 0.
    if (!singleLine && !truncated) {
      MetricsReporter.getInstance()
        .logChatBotEvent(
          ChatBotEvent.ParseResult(
            metadata,
            parseResult.language,
            success,
            parseResult.errors.isNotEmpty(),
            errorWhileParsing
          )
        )
    }

    return if (extraCodeActions.isEmpty()) {
      parseResult
    } else {
      // The parser's own actions stay first and the extras follow; duplicates are not removed.
      parseResult.copy(actions = parseResult.actions + extraCodeActions)
    }
  }

  override fun parseCode(
    code: String,
    conversationId: String,
    language: MimeType?,
    project: Project,
    metadata: SmlMetadata,
    prevChunks: List<ResponseChunk>,
  ): CodeChunk {
    val recognizer = LanguageRecognizer()
    // The text of the last earlier chunk is passed along as surrounding context for recognition.
    val detectedLanguage = recognizer.recognize(code, prevChunks.lastOrNull()?.text)

    // With no hint the detected type is used; with hint KOTLIN and a detection whose base is
    // KOTLIN, the more detailed detected type is kept; any other mismatch keeps the caller's hint.
    val lang =
      if (language == null || detectedLanguage?.base() == language) detectedLanguage else language
    // In dumb mode the code is not parsed, and the event records an unsuccessful parse with no
    // errors.
    return if (lang == null || DumbService.isDumb(project)) {
        makeDefaultCodeChunk(code, conversationId, metadata, lang).also {
          MetricsReporter.getInstance()
            .logChatBotEvent(
              ChatBotEvent.ParseResult(metadata, it.language, false, false, false)
            )
        }
      } else {
        // The non-blocking read action waits for smart mode and executeSynchronously blocks the
        // calling thread until the empty context file exists.
        val context =
          ReadAction.nonBlocking<PsiFile> {
              PsiFileFactory.getInstance(project).createFileFromText(lang.ideLanguage(), "")
            }
            .inSmartMode(project)
            .executeSynchronously()
        parseCodeWithContext(code, lang, context, project, conversationId, metadata, prevChunks)
      }
  }

  class DefaultCodeParser(
    private val offerInsert: Boolean = false,
    private val offerNewFile: Boolean = false,
    private val offerScratchFile: Boolean = false
  ) : CodeBlockParser {
    /**
     * Only TEXT is reported because this parser is constructed directly by parseCodeWithContext
     * rather than looked up by type.
     */
    override val languages: List<MimeType> = listOf(TEXT)
    override fun parse(
      response: String,
      conversationId: String,
      metadata: SmlMetadata,
      language: MimeType,
      project: Project,
      context: PsiElement?
    ): CodeChunk {
      return CodeChunk(
        response,
        conversationId,
        metadata,
        language,
        actions =
          buildList {
            // The insert flag turns on two actions at once: insert at cursor and apply changes.
            if (offerInsert) {
              add(CodeBlockAction.INSERT_AT_CURSOR)
              add(CodeBlockAction.APPLY_CHANGES)
            }
            if (offerNewFile) add(CodeBlockAction.NEW_FILE)
            if (offerScratchFile) add(CodeBlockAction.SCRATCH_FILE)
          }
      )
    }
  }
}
