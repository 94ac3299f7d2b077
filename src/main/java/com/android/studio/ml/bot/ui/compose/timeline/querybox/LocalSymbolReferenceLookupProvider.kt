/*
 * Collects completion candidates for a query-box prefix from two local sources and merges them
 * into one map keyed by exact word text. Symbols from the last two trajectory steps go in first,
 * then a scan of the selected editor's text adds words starting with the prefix. Each key keeps
 * its lowest proximity, and the values are sorted and cut to maxReferences.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.controller.querybox.ReferenceLookupProvider.Context
import com.google.studiobot.ui.querybox.LocalSymbolReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import icons.SmlIconsCompose
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Gets a set of reference matches based on some simple local searches: symbols from the recent
 * messages of the trajectory, and words in the user's current text editor that start with the prefix.
 *
 * Results are ordered by proximity (trajectory symbols first, then editor words by distance to the caret),
 * then by name.
 */
class LocalSymbolReferenceLookupProvider() : ReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    context: Context,
    prefix: String,
    maxReferences: Int
  ): List<QueryReference> {
    // Nothing is returned when the symbol-reference flag is off or the prefix has fewer than two
    // characters.
    if (!StudioBotFlags.getInstance().isIncludeSymbolReferences) {
      return emptyList()
    } else if (prefix.length < 2) {
      return emptyList()
    }

    val wordMap = mutableMapOf<String, LocalSymbolReference>()
    SymbolSearcher(prefix, maxReferences).addMatchesFromTrajectory(context.trajectory, markdownSymbolsOnly = false, lastStepCount = 2).getSymbols().let { references ->
      if (references.isNotEmpty()) {
        val symbolIcon = KeyedIcon(SmlIconsCompose.botToolWindow)
        // Trajectory symbols get proximities counting up from -(Int.MAX_VALUE / 2), e.g.
        // -1073741823, -1073741822, so they sort ahead of editor words, whose proximity is a
        // non-negative caret distance, and an editor hit never replaces them.
        var proximity = -(Int.MAX_VALUE / 2)
        references.forEach {
          wordMap[it] = LocalSymbolReference(it, "", proximity++, symbolIcon)
        }
      }
    }
    // Document text and caret are read under read access; with no selected text editor only
    // trajectory symbols remain.
    readAction {
      FileEditorManager.getInstance(context.project).selectedTextEditor?.let { editor ->
        val file = editor.virtualFile?.name
        val text = editor.document.immutableCharSequence
        val caret = editor.caretModel.offset
        extractWordsWithContext(text, prefix, wordMap, file ?: "", caret, icon = KeyedIcon(AllIconsKeys.Actions.Edit))
      }
    }
    return wordMap.values.sortedWith(compareBy<LocalSymbolReference>({ it.proximity }, { it.shortName })).take(maxReferences)
  }

  private fun extractWordsWithContext(
    text: CharSequence,
    prefix: String,
    results: MutableMap<String, LocalSymbolReference>,
    context: String,
    caretOffset: Int = -1,
    baseProximity: Int = 0,
    icon: KnownIcon,
  ) {
    if (text.isEmpty()) return
    // Matching ignores case but the stored word keeps the text's own casing, so "Foo" and "foo"
    // become separate entries.
    var index = text.indexOf(prefix, startIndex = 0, ignoreCase = true)

    while (index != -1) {
      // A hit counts only at a word start: with prefix "ab", "cab" is skipped while "ab1" is
      // extended to its full identifier.
      val isStartOfWord = index == 0 || !text[index - 1].isJavaIdentifierPart()

      if (isStartOfWord) {
        var end = index + prefix.length
        while (end < text.length && text[end].isJavaIdentifierPart()) {
          end++
        }
        val foundWord = text.subSequence(index, end).toString()
        // Distance to the caret is the proximity, e.g. caret 10 and a hit at 4 give 6; a negative
        // caret offset makes every distance 0.
        val dist = if (caretOffset >= 0) kotlin.math.abs(index - caretOffset) else 0
        val effectiveProximity = baseProximity + dist

        val existing = results[foundWord]
        // A repeated word keeps the occurrence nearest the caret; on a tie the first one found
        // stays.
        if (existing == null || effectiveProximity < existing.proximity) {
          val detailedName = getSnippet(text, index, end, context)
          results[foundWord] = LocalSymbolReference(foundWord, detailedName, effectiveProximity, icon)
        }
      }
      index = text.indexOf(prefix, startIndex = index + 1, ignoreCase = true)
    }
  }

  private fun getSnippet(text: CharSequence, start: Int, end: Int, context: String): String {
    // Up to 14 characters are taken each side, e.g. a word at 20..25 first spans 6..39, then grows
    // outward to the nearest whitespace.
    val maxContext = 14

    var s = max(0, start - maxContext)
    var e = min(text.length, end + maxContext)

    // Widen the snippet to whole words on both sides
    while (s > 0 && !text[s - 1].isWhitespace()) s--
    while (e < text.length && !text[e].isWhitespace()) e++

    val snippet = text.subSequence(s, e).toString().trim()
    // The file name is prefixed; a blank name, as when the editor has no virtual file, gives the
    // bare snippet.
    return if (context.isBlank()) snippet else "$context: $snippet"
  }
}
