package com.android.studio.ml.templates

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl

/**
 * Fills the `$NAME` macros of prompt templates: the built-in ones from where the prompt is used
 * (`$SELECTION`, `$FILE_NAME`, `$FILE_PATH`, `$FILE_CONTENT`, `$LANGUAGE`), others from given values.
 */
object PromptTemplateMacros {
  private val MACRO = Regex("""\$([A-Z][A-Z0-9_]*)""")

  /** [template] with each `$NAME` that [values] has replaced by its value; other text as it is. */
  fun replaceMacros(template: String, values: Map<String, String>): String =
    MACRO.replace(template) { match -> values[match.groupValues[1]] ?: match.value }

  /** The template's text with the built-in macros filled from [context]. */
  fun buildQuery(promptTemplate: PromptTemplate, context: PromptBuildingContext): String =
    replaceMacros(promptTemplate.text, contextValues(context))

  /** The query of [buildQuery] as a prompt of one user message, naming the file it used. */
  fun buildPrompt(promptTemplate: PromptTemplate, context: PromptBuildingContext): Prompt {
    val query = buildQuery(promptTemplate, context)
    val usesFile = MACRO.findAll(promptTemplate.text).any { it.groupValues[1] in FILE_MACROS }
    val files = listOfNotNull(context.file.takeIf { usesFile })
    return PromptBuilderImpl(context.project).apply { userMessage { text(query, files) } }.build()
  }

  /** How many macros of [query] are not built in (the user's own variables). */
  fun calculateCustomVariableCount(query: String): Int =
    MACRO.findAll(query).map { it.groupValues[1] }.filter { it !in BUILT_IN }.distinct().count()

  private fun contextValues(context: PromptBuildingContext): Map<String, String> {
    val editor = context.editor
    val selection = context.selectedText ?: editor?.selectionModel?.selectedText ?: ""
    val file = context.file
    val content = editor?.document?.text ?: file?.let { runCatching { String(it.contentsToByteArray(), it.charset) }.getOrNull() } ?: ""
    return mapOf(
      "SELECTION" to selection,
      "FILE_NAME" to (file?.name ?: ""),
      "FILE_PATH" to (file?.path ?: ""),
      "FILE_CONTENT" to content,
      "LANGUAGE" to context.mimeType,
    )
  }

  private val FILE_MACROS = setOf("SELECTION", "FILE_NAME", "FILE_PATH", "FILE_CONTENT")
  private val BUILT_IN = FILE_MACROS + "LANGUAGE"
}
