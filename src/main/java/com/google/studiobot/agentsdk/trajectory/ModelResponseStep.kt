package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall

/** A model turn: its thought, text and the tool calls it asks for. */
interface ModelResponseStep : Step {
  val thought: String?
  val text: String?
  val image: Blob?
  val thoughtSignature: String?
  val usage: ModelUsageStats?
  val modelName: String?
  val finishReason: FinishReason
  val processedText: String?
  fun getToolCalls(): List<ToolCall>
}

/**
 * Folds a streamed tool call into the list: a piece with the id of a call already in the list
 * extends that call's arguments (and fills a missing name); any other call is appended.
 */
fun List<ToolCall>.mergedWith(toolCall: ToolCall): List<ToolCall> {
  val index = indexOfFirst { it.id == toolCall.id }
  if (index == -1) return this + toolCall
  val old = this[index]
  val merged = old.copy(name = old.name.ifEmpty { toolCall.name }, args = old.args + toolCall.args)
  return toMutableList().also { it[index] = merged }
}
