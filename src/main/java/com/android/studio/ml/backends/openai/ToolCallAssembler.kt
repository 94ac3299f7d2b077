package com.android.studio.ml.backends.openai

/** Gathers the streamed pieces of the chat completions tool call at [index]. */
class ToolCallAssembler(val index: Long) {
  var id: String = ""
  var name: String = ""
  val arguments = StringBuilder()
}
