/*
 * Colors a unified diff for a project file by borrowing highlighting from the file itself. Tokens
 * come from the current file text for the new side and from an old text rebuilt by undoing the
 * diff. Each diff line is then matched to a file line number and takes the styles of the tokens on
 * that line. `highlight` first emits a lexer-only result, then tries a semantic pass inside a
 * smart read action and caches only that semantic result. `doHighlight` returns the diff uncolored
 * when any of its inputs is unusable.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.android.studio.ml.util.findVirtualFile
import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.LineType
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.codeInsight.daemon.RainbowVisitor
import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.diff.tools.util.text.LineOffsets
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiRecursiveElementWalkingVisitor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighterCompat
import java.awt.Font
import kotlin.math.max
import kotlin.math.min

/**
 * When `isApplied` is true, the added and context lines of the diff must match the file's current
 * text exactly, or the diff is left unstyled; when false, that check is skipped.
 */
class SemanticDiffHighlighter(
  private val project: Project?,
  private val filePath: String?,
  private val isApplied: Boolean = true,
) : CodeHighlighterCompat {
  companion object {
    private val LOG = Logger.getInstance(SemanticDiffHighlighter::class.java)
    /**
     * Shared by every instance and bounded to 100 entries; only results of the semantic pass are
     * put here.
     */
    private val cache: Cache<CacheKey, AnnotatedString> = Caffeine.newBuilder().maximumSize(100).build()
  }

  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> {
    // Without a project or path there is no file to borrow colors from, so the flow emits the
    // plain code once.
    if (project == null || filePath == null) return flowOf(AnnotatedString(code))

    return flow {
      val virtualFile = readAction { findVirtualFile(filePath, project) }
      // The modification stamp is part of the key, so editing the file makes older entries miss; a
      // file that cannot be found contributes -1.
      val modStamp = virtualFile?.modificationStamp ?: -1L
      val key = CacheKey(project.hashCode(), filePath, code, modStamp)
      // A cache hit emits one value and ends the flow, skipping both the syntactic and semantic
      // passes.
      cache.getIfPresent(key)?.let {
        emit(it)
        return@flow
      }

      val syntactic = readAction {
        doHighlight(
          project,
          filePath,
          code,
          false
        )
      }
      // The lexer-only result is emitted first so the text is colored before indexing allows the
      // semantic pass to run.
      emit(syntactic)

      try {
        // smartReadAction waits until indexes are available; if this pass throws, the exception is
        // logged at debug level and the syntactic emission remains the last value.
        val semantic = smartReadAction(project) {
          doHighlight(
            project,
            filePath,
            code,
            true
          )
        }
        cache.put(key, semantic)
        emit(semantic)
      }
      catch (e: Exception) {
        LOG.debug("Error during semantic analysis", e)
      }
    }
  }

  private fun doHighlight(
    project: Project,
    filePath: String,
    diffCode: String,
    runDeepAnalysis: Boolean,
  ): AnnotatedString {
    // Each early return below yields the diff with no styles at all.
    val virtualFile = findVirtualFile(filePath, project) ?: return AnnotatedString(diffCode)
    val scheme = EditorColorsManager.getInstance().globalScheme
    val chunks = try {
      DiffChunk.parse(diffCode)
    }
    catch (e: Exception) {
      emptyList()
    }
    // An empty list covers both a parse failure and a diff with no hunks.
    if (chunks.isEmpty()) return AnnotatedString(diffCode)

    val fullText = LoadTextUtil.loadText(virtualFile).toString()
    val lineOffsets = LineOffsetsUtil.create(fullText)
    // Token offsets are taken from fullText, so a diff that no longer matches it would place
    // colors on the wrong characters.
    if (isApplied && !validateDiffAgainstCurrentText(chunks, fullText, lineOffsets)) {
      return AnnotatedString(diffCode)
    }

    val highlighter =
      SyntaxHighlighterFactory.getSyntaxHighlighter(virtualFile.fileType, project, virtualFile) ?: return AnnotatedString(diffCode)

    // Converts a 1-based file line to its start offset in fullText; out-of-range lines give -1,
    // which applyTokens treats as "skip this line".
    val getStart: (Int) -> Int = { line ->
      if (line in 1..lineOffsets.lineCount) lineOffsets.getLineStart(line - 1) else -1
    }
    val getEnd: (Int) -> Int = { line ->
      if (line in 1..lineOffsets.lineCount) lineOffsets.getLineEnd(line - 1) else -1
    }

    val newTokens = collectTokens(
      project,
      virtualFile,
      fullText,
      runDeepAnalysis,
      true,
      scheme,
      highlighter
    )
    // Hunk headers number old lines against the old file, and the mapper turns those numbers into
    // line numbers inside the rebuilt oldText, where only the hunk regions are restored.
    val (oldText, oldFileToOldTextMapper) = applyReverseDiff(fullText, chunks)
    val oldLineOffsets = LineOffsetsUtil.create(oldText)

    val getOldStartFn: (Int) -> Int = { line ->
      val oldTextLine = oldFileToOldTextMapper(line)
      if (oldTextLine in 1..oldLineOffsets.lineCount) oldLineOffsets.getLineStart(oldTextLine - 1) else -1
    }
    val getOldEndFn: (Int) -> Int = { line ->
      val oldTextLine = oldFileToOldTextMapper(line)
      if (oldTextLine in 1..oldLineOffsets.lineCount) oldLineOffsets.getLineEnd(oldTextLine - 1) else -1
    }

    val oldTokens = collectTokens(
      project, virtualFile, oldText, runDeepAnalysis, false, scheme, highlighter
    )

    val builder = AnnotatedString.Builder()
    val newState = TokenState()
    val oldState = TokenState()

    val lines = diffCode.lines()
    // The counters start at the first hunk's line numbers and are reset at every header line
    // below.
    var newFileLine = chunks.getOrNull(0)?.newStart ?: 0
    var oldFileLine = chunks.getOrNull(0)?.oldStart ?: 0
    lines.forEachIndexed { i, line ->
      val lineStart = builder.length
      builder.append(line)
      val lineEnd = builder.length

      when {
        line.startsWith("@@") -> {
          // A header is matched to a parsed chunk by comparing group 3 with newStart and group 1
          // with oldStart; if no chunk matches, the counters keep running from the previous hunk.
          DiffChunk.CHUNK_HEADER_REGEX.find(line)?.let { matchResult ->
            chunks.find {
              it.newStart == matchResult.groupValues[3].toInt() && it.oldStart == matchResult.groupValues[1].toInt()
            }?.let {
              newFileLine = it.newStart
              oldFileLine = it.oldStart
            }
          }
        }

        line.startsWith("+") -> {
          // Content starts one character after the '+' prefix; only the new-side counter advances.
          applyTokens(
            builder,
            lineStart + 1,
            lineEnd,
            newFileLine,
            getStart,
            getEnd,
            newTokens,
            newState
          )
          newFileLine++
        }

        // Removed lines are looked up in the rebuilt old text with old-side tokens and their own
        // cursor, and only the old-side counter advances.
        line.startsWith("-") -> {
          applyTokens(
            builder,
            lineStart + 1,
            lineEnd,
            oldFileLine,
            getOldStartFn,
            getOldEndFn,
            oldTokens,
            oldState
          )
          oldFileLine++
        }

        // Context lines, and empty lines treated as context without a prefix, take new-side colors
        // and advance both counters; any other line, such as one starting with a backslash, is
        // appended unstyled with no counter change.
        line.startsWith(" ") || line.isEmpty() -> {
          val contentStart = lineStart + (if (line.isEmpty()) 0 else 1)
          applyTokens(
            builder,
            contentStart,
            lineEnd,
            newFileLine,
            getStart,
            getEnd,
            newTokens,
            newState
          )
          newFileLine++
          oldFileLine++
        }
      }
      // A separator goes between lines but not after the last one, so builder offsets stay equal
      // to offsets in the original diff text.
      if (i < lines.size - 1) builder.append("\n")
    }
    return builder.toAnnotatedString()
  }

  // Copies the styles of the tokens overlapping the given file line onto the diff line content.
  private fun applyTokens(
    builder: AnnotatedString.Builder,
    contentStart: Int,
    endIndex: Int,
    fileLine: Int,
    getStartOffset: (Int) -> Int,
    getEndOffset: (Int) -> Int,
    tokens: List<TokenInfo>,
    state: TokenState,
  ) {
    val fileLineStartOffset = getStartOffset(fileLine)
    val fileLineEndOffset = getEndOffset(fileLine)
    if (fileLineStartOffset == -1 || fileLineEndOffset == -1) return

    // Tokens are sorted by offset, so the scan only restarts when lines go backwards.
    if (fileLineStartOffset < state.lastLineStartOffset) {
      state.index = 0
    }
    state.lastLineStartOffset = fileLineStartOffset
    // The cursor is kept in state between calls, so consecutive lines resume the scan instead of
    // starting from the first token.
    while (state.index < tokens.size && tokens[state.index].endOffset <= fileLineStartOffset) {
      state.index++
    }

    var i = state.index
    while (i < tokens.size && tokens[i].startOffset < fileLineEndOffset) {
      val token = tokens[i]
      val intersectStart = max(token.startOffset, fileLineStartOffset)
      val intersectEnd = min(token.endOffset, fileLineEndOffset)
      if (intersectStart < intersectEnd) {
        // For example, a file line starting at offset 100, a token at 104..110 and contentStart 50
        // give the diff range 54..60.
        val tokenStartInDiff = contentStart + (intersectStart - fileLineStartOffset)
        val tokenEndInDiff = contentStart + (intersectEnd - fileLineStartOffset)
        // These checks drop spans that would run past the diff line, for example when the diff
        // line is shorter than the file line because validation was skipped.
        if (tokenStartInDiff < endIndex &&
            tokenEndInDiff <= endIndex &&
            tokenStartInDiff < tokenEndInDiff &&
            token.style != SpanStyle()
        ) {
          builder.addStyle(token.style, tokenStartInDiff, tokenEndInDiff)
        }
      }
      i++
    }
  }

  /**
   * Gathers lexer tokens and, optionally, semantic highlight ranges for text, all as offsets into
   * that same text.
   */
  private fun collectTokens(
    project: Project,
    virtualFile: VirtualFile,
    text: String,
    runDeepAnalysis: Boolean,
    isApplied: Boolean,
    scheme: EditorColorsScheme,
    highlighter: SyntaxHighlighter?,
  ): List<TokenInfo> {
    val tokens = mutableListOf<TokenInfo>()

    // 1. Syntactic
    highlighter?.let {
      val lexer = it.highlightingLexer
      lexer.start(text)

      while (lexer.tokenType != null) {
        val keys = it.getTokenHighlights(lexer.tokenType)
        // The last highlight key for a token type is used, with the scheme's attributes preferred
        // over the key's defaults.
        val attributes = keys.lastOrNull()?.let { key ->
          scheme.getAttributes(key) ?: key.defaultAttributes
        }
        if (attributes != null) {
          tokens.add(TokenInfo(lexer.tokenStart, lexer.tokenEnd, attributes.toSpanStyle()))
        }
        lexer.advance()
      }
    }

    // 2. Deep Analysis (Optional)
    if (runDeepAnalysis) {
      // The new side analyzes the project's PSI for the real file, while the old side analyzes a
      // PSI file created from the rebuilt text under the name "old_" plus the file name.
      val psiFile = if (isApplied) {
        PsiManager.getInstance(project).findFile(virtualFile)
      }
      else {
        PsiFileFactory.getInstance(project).createFileFromText("old_${virtualFile.name}", virtualFile.fileType, text)
      }

      if (psiFile != null) {
        val holder = HighlightInfoHolder(psiFile)
        // Visitors with the listed class names and rainbow visitors are excluded, a visitor whose
        // suitableForFile throws is treated as unsuitable, and each remaining visitor is cloned
        // before it is run.
        val visitors = HighlightVisitor.EP_HIGHLIGHT_VISITOR
          .getExtensionList(project)
          .filterNot { filter ->
            filter.javaClass.name in
              listOf(
                "com.intellij.codeInsight.daemon.impl.analysis.HighlightVisitorImpl",
                "org.jetbrains.kotlin.idea.highlighting.visitor.KotlinDiagnosticHighlightVisitor",
                "org.jetbrains.kotlin.idea.highlighting.visitor.KotlinUnusedDeclarationHighlightingVisitor"
              ) || filter is RainbowVisitor
          }
          .filter { v ->
            try {
              v.suitableForFile(psiFile)
            }
            catch (e: Exception) {
              false
            }
          }
          .map { v -> v.clone() }

        visitors.forEach { v ->
          try {
            // Each visitor sees every PSI element through a recursive walk, and its results
            // collect in the shared holder.
            v.analyze(psiFile, true, holder) {
              psiFile.accept(object : PsiRecursiveElementWalkingVisitor() {
                override fun visitElement(element: PsiElement) {
                  v.visit(element)
                  super.visitElement(element)
                }
              })
            }
          }
          catch (e: ProcessCanceledException) {
            // Cancellation is rethrown so the read action can stop; any other failure from one
            // visitor is dropped so the remaining visitors still run.
            throw e
          }
          catch (e: Exception) {
          }
        }

        for (i in 0 until holder.size()) {
          val info = holder.get(i)

          // Problems are skipped so that only coloring highlights become tokens.
          if (info.severity == HighlightSeverity.ERROR ||
              info.severity == HighlightSeverity.WARNING ||
              info.severity == HighlightSeverity.WEAK_WARNING) continue

          val key = info.forcedTextAttributesKey ?: info.type.attributesKey
          val attributes = scheme.getAttributes(key)
          if (attributes != null) {
            tokens.add(TokenInfo(info.startOffset, info.endOffset, attributes.toSpanStyle()))
          }
        }
      }
    }

    // Tokens are sorted by ascending start and, for equal starts, by descending end: (5,20) comes
    // before (5,8), so the narrower token's style is added after the wider one.
    tokens.sortWith(compareBy<TokenInfo> { it.startOffset }.thenByDescending { it.endOffset })
    return tokens
  }

  /**
   * Rebuilds the old text by replacing each chunk's new-side range with its context and removed
   * lines, and returns it with a mapper from old-file line numbers to line numbers in the rebuilt
   * text.
   */
  private fun applyReverseDiff(
    newText: String,
    chunks: List<DiffChunk>,
  ): Pair<String, (Int) -> Int> {
    val newLines = newText.lines().toMutableList()
    // Working from the highest newStart down keeps the newStart of chunks not yet processed valid
    // as indexes into newLines.
    val sortedChunks = chunks.sortedByDescending { it.newStart }
    val chunkStartInOldText = mutableMapOf<DiffChunk, Int>()

    for (chunk in sortedChunks) {
      val oldLines = chunk.lines.filter { it.type == LineType.CONTEXT || it.type == LineType.REMOVED }.map { it.text }
      // A newStart of 0, which marks an empty new range at the top of the file, is treated as
      // index 0.
      val startIdx = if (chunk.newStart == 0) 0 else chunk.newStart - 1

      // A chunk outside the text is skipped, gets no mapping, and its lines fall back to the
      // identity mapping.
      if (startIdx in 0..newLines.size) {
        val endIdx = minOf(startIdx + chunk.newLength, newLines.size)
        newLines.subList(startIdx, endIdx).clear()
        newLines.addAll(startIdx, oldLines)

        // For example, three new lines replaced by five old lines give a shift of 2, and every
        // chunk already placed lies below this one, so its recorded start moves by 2; iterating
        // over toMap avoids changing the map while reading it.
        val shift = oldLines.size - (endIdx - startIdx)
        chunkStartInOldText.toMap().forEach { (c, line) -> chunkStartInOldText[c] = line + shift }
        chunkStartInOldText[chunk] = startIdx + 1
      }
    }

    // Only context and removed lines are mapped, consecutively from oldStart, because only those
    // lines exist in the old text.
    val map = mutableMapOf<Int, Int>()
    chunks.forEach { chunk ->
      val startLineInOldText = chunkStartInOldText[chunk] ?: return@forEach
      var currentOldFile = chunk.oldStart
      var currentOldTextLine = startLineInOldText

      chunk.lines.forEach { line ->
        if (line.type == LineType.CONTEXT || line.type == LineType.REMOVED) {
          map[currentOldFile] = currentOldTextLine
          currentOldFile++
          currentOldTextLine++
        }
      }
    }

    return newLines.joinToString("\n") to { oldFileLine -> map[oldFileLine] ?: oldFileLine }
  }

  /**
   * Requires each context and added line to equal, by length and content, the file line at
   * newStart - 1 plus its position; removed lines are not checked, and any index outside the file
   * fails the check.
   */
  private fun validateDiffAgainstCurrentText(
    chunks: List<DiffChunk>,
    fullText: String,
    lineOffsets: LineOffsets,
  ): Boolean {
    for (chunk in chunks) {
      var fileLineIndex = chunk.newStart - 1
      for (line in chunk.lines) {
        if (line.type == LineType.CONTEXT || line.type == LineType.ADDED) {
          if (fileLineIndex < 0 || fileLineIndex >= lineOffsets.lineCount) return false
          val chunkLine = line.text
          val fileLineStart = lineOffsets.getLineStart(fileLineIndex)
          val fileLineEnd = lineOffsets.getLineEnd(fileLineIndex)
          val fileLineLength = fileLineEnd - fileLineStart
          if (chunkLine.length != fileLineLength ||
              !fullText.regionMatches(
                fileLineStart,
                chunkLine,
                0,
                fileLineLength
              )
          ) {
            return false
          }
          fileLineIndex++
        }
      }
    }
    return true
  }

  /**
   * Bold and italic come from the AWT fontType bits, only underscore and strikeout effects become
   * decorations, and missing colors become Color.Unspecified.
   */
  private fun TextAttributes.toSpanStyle(): SpanStyle {
    val color = foregroundColor?.toComposeColorOrUnspecified() ?: Color.Unspecified
    val weight = if ((fontType and Font.BOLD) != 0) FontWeight.Bold else null
    val style = if ((fontType and Font.ITALIC) != 0) FontStyle.Italic else null
    val background = backgroundColor?.toComposeColorOrUnspecified() ?: Color.Unspecified
    val decoration = when (effectType) {
      EffectType.LINE_UNDERSCORE -> TextDecoration.Underline
      EffectType.STRIKEOUT -> TextDecoration.LineThrough
      else -> null
    }
    return SpanStyle(
      color = color,
      fontWeight = weight,
      fontStyle = style,
      background = background,
      textDecoration = decoration,
    )
  }

  /**
   * The language-string overload defers to the interface's default, so the diff-aware logic runs
   * only for the MimeType overload.
   */
  override fun highlight(code: String, language: String): Flow<AnnotatedString> {
    return super.highlight(code, language)
  }

  private data class TokenInfo(
    val startOffset: Int,
    val endOffset: Int,
    val style: SpanStyle,
  )

  /**
   * Each side gets its own instance per doHighlight call; lastLineStartOffset starts at -1, so the
   * first lookup never resets the cursor.
   */
  private class TokenState(
    var index: Int = 0,
    var lastLineStartOffset: Int = -1,
  )

  /**
   * Equality covers the whole diff text, so two diffs for the same file and stamp are cached
   * separately.
   */
  private data class CacheKey(
    val projectHashCode: Int,
    val filePath: String,
    val code: String,
    val modificationStamp: Long,
  )
}
