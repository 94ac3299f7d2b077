package com.google.tools.aiplugin.editor.prediction

import java.text.ParseException

/**
 * Asks [model] for the next edit: the prompt shows the recent edits as diffs and the file being
 * edited; the model answers with a reason line and the edit as a diff in a ```diff block.
 */
class PredictionModelHandler(private val model: PredictionModel) {
  /** The prompt and the model's answer. */
  class Interaction(val prompt: String, val response: String, private val path: String, val durationMs: Long) {
    private val diffText: String =
      Regex("```diff\\s*\\n([\\s\\S]*?)```").find(response)?.groupValues?.get(1)
        ?: throw ParseException("The answer holds no ```diff block", 0)

    /** The predicted edit. */
    fun diff(): Diff = Diff.parse(path, diffText)

    /** Why the model predicts it: the answer's text before the diff. */
    fun reason(): String = response.substringBefore("```diff").trim().lines().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
  }

  suspend fun predict(history: EditHistory): Interaction {
    val events = history.events()
    val current = events.last()
    val prompt = buildString {
      append("You predict the next edit a developer makes. Below are their recent edits as diffs, then the file they edit now.\n")
      append("Answer with one line saying why, then the next edit to ${current.path} as a unified diff in a ```diff block.\n\n")
      append("Recent edits:\n")
      for (event in events) for ((_, diff) in event.diffs) append(diff.toString())
      append("\nThe file ${current.path}:\n")
      append(current.after)
    }
    val response = model.generate(prompt)
    return Interaction(prompt, response.text, current.path, response.durationMs)
  }
}
