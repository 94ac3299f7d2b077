package com.android.studio.ml.templates

import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.ui.querybox.QueryReference

/** The saved prompts whose names match what follows '@' in the query box; choosing one puts its text into the query. */
class PromptLibraryReferenceLookupProvider : ReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    context: ReferenceLookupProvider.Context,
    prefix: String,
    maxReferences: Int,
  ): List<QueryReference> =
    PromptTemplatesManager.getInstance(context.project).savedPrompts()
      .filter { it.name.contains(prefix, ignoreCase = true) }
      .take(maxReferences)
      .map { PromptLibraryReference(it) }

  /** A saved prompt in the query box's completion: its name, and its text as what it adds to the query. */
  data class PromptLibraryReference(val prompt: PromptTemplate) : QueryReference {
    override val shortName: String get() = prompt.name
    override val promptString: String get() = prompt.text
    override val category: QueryReference.Category get() = QueryReference.Category.PROMPT_LIBRARY
  }
}
