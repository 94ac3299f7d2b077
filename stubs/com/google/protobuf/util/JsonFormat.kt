// Stand-in for Protocol Buffers' com.google.protobuf.util.JsonFormat: prints messages as JSON and
// merges JSON into message builders.
package com.google.protobuf.util

import com.google.protobuf.Message
import com.google.protobuf.MessageOrBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object JsonFormat {
  class Printer internal constructor(private val compact: Boolean) {
    fun omittingInsignificantWhitespace(): Printer = Printer(true)

    fun print(message: MessageOrBuilder): String =
      if (compact) message.toJson().toString() else pretty.encodeToString(kotlinx.serialization.json.JsonElement.serializer(), message.toJson())
  }

  class Parser internal constructor(private val ignoreUnknown: Boolean) {
    fun ignoringUnknownFields(): Parser = Parser(true)

    /**
     * ignoreUnknown is not passed on, so unknown fields are left to mergeJson, while protobuf's
     * parser throws InvalidProtocolBufferException unless ignoringUnknownFields was called.
     */
    fun merge(json: String, builder: Message.Builder) {
      builder.mergeJson(Json.parseToJsonElement(json) as JsonObject)
    }
  }

  private val pretty = Json { prettyPrint = true }

  @JvmStatic fun printer(): Printer = Printer(false)

  @JvmStatic fun parser(): Parser = Parser(false)
}
