package com.android.studio.ml.transform

/** Finds which of [slashCommands] a transform query starts with. */
class TransformSlashCommandParser(private val slashCommands: List<TransformSlashCommand>) {
  /** The command named by the query's first word (`/name`), or null. */
  fun parse(query: String): TransformSlashCommand? {
    val word = query.trimStart().substringBefore(' ').substringBefore('\n')
    if (!word.startsWith("/")) return null
    return slashCommands.firstOrNull { it.name == word.removePrefix("/") }
  }
}
