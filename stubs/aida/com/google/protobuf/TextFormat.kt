// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.TextFormat: prints a message in a
// readable form (here its pretty-printed JSON form).
package aida.com.google.protobuf

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object TextFormat {
  private val pretty = Json { prettyPrint = true }

  @JvmStatic fun printer(): Printer = Printer

  object Printer {
    fun print(message: GeneratedMessageV3, output: Appendable) {
      val tree = GeneratedMessageV3.JSON.parseToJsonElement(message.toJson())
      output.append(pretty.encodeToString(JsonElement.serializer(), tree))
    }
  }
}
