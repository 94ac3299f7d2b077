package com.android.studio.ml.prompting

import com.android.studio.ml.bot.history.StructProtoUtil
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.protobuf.Struct
import com.google.protobuf.Value
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Function calls and schemas of a prompt in protobuf's JSON types. */
object FunctionCallingProtobufAdapter {
  /** The arguments of [message] as a Struct. */
  fun argsToProtoStruct(message: Prompt.FunctionCallMessage): Struct =
    Struct.fromJson(StructProtoUtil.toValue(message.args) as JsonObject)

  /** The JSON schema of [schema] as a Value. */
  fun toProtoJsonSchema(schema: Prompt.InputSchema.Json): Value = Value.fromJson(Json.parseToJsonElement(schema.jsonInputSchema))
}
