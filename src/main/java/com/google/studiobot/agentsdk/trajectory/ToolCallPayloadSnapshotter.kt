/*
 * Turns a tool call's payload into a JSON object holding the tool's serialization id under "id"
 * and the encoded payload under "payload", and `restore` reads that id back to find the same tool
 * and decode with its serializer. Tools are matched by name when saving and by serialization id
 * when restoring. A payload, tool or serializer that is absent, or an encoding or decoding that
 * throws, yields null instead of an exception.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolSet
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns tool call payloads into JSON and back, using the payload serializer of the tool that made
 * them (found by its serialization id among [toolSets]).
 */
class ToolCallPayloadSnapshotter(private val toolSets: List<ToolSet>) {
  /**
   * Decoding skips keys the payload class does not declare instead of failing.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * The tool list is read from the tool sets once, on the first snapshot or restore, and then
   * cached.
   */
  private val tools by lazy { toolSets.flatMap { it.getTools(null) } }

  @Suppress("UNCHECKED_CAST")
  fun snapshot(toolName: String, payload: ToolCallPayload<*>?): JsonElement? {
    if (payload == null) return null
    val tool = tools.find { it.name == toolName } ?: return null
    // The unchecked cast lets a payload of any type argument be encoded, and a tool without a
    // payload serializer gives no snapshot.
    val serializer = tool.getPayloadSerializer() as? KSerializer<Any> ?: return null
    return runCatching {
        JsonObject(
          mapOf(
            "id" to JsonPrimitive(tool.serializationId),
            "payload" to json.encodeToJsonElement(serializer, payload),
          )
        )
      }
      .getOrNull()
  }

  fun restore(snapshot: JsonElement?): ToolCallPayload<*>? {
    val obj = snapshot as? JsonObject ?: return null
    val id = obj["id"]?.jsonPrimitive?.content ?: return null
    val tool = tools.find { it.serializationId == id } ?: return null
    val serializer = tool.getPayloadSerializer() ?: return null
    // A missing or non-object "payload" throws inside runCatching and so gives null, as does a
    // decoded value that is not a ToolCallPayload.
    return runCatching { json.decodeFromJsonElement(serializer, obj["payload"]!!.jsonObject) }
      .getOrNull() as? ToolCallPayload<*>
  }
}
