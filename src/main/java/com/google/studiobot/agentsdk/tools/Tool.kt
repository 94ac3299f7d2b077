package com.google.studiobot.agentsdk.tools

import com.google.aiplugin.mcp.tools.toToolFunction as mcpToolFunction

import com.google.studiobot.datamodel.models.FunctionParameter
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.findAnnotation
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer

/**
 * A tool the agent can call. Its arguments are the @Serializable class [Args]; the model sees the
 * tool as a function whose parameters are the properties of [Args].
 */
interface Tool<Args> {
  val name: String

  /** The id saved payloads of this tool are tied to. */
  val serializationId: String
    get() = name

  fun createHandler(context: ToolContext, args: Args): ToolHandler

  /** What this tool's [ToolDescription] says (its name alone if it has none). */
  val toolDescription: ToolDescriptionText
    get() =
      this::class.findAnnotation<ToolDescription>()?.let { ToolDescriptionText(it.summary, it.description, it.instructions) }
        ?: ToolDescriptionText(name, "", "")

  /** The serializer of this tool's payloads, if they are saved. */
  fun getPayloadSerializer(): KSerializer<*>? = null

  /** Decodes [rawArgs] (as the model sent them) and makes the handler; throws on bad arguments. */
  fun createToolHandler(context: ToolContext, rawArgs: Map<String, Any?>): ToolHandler =
    createHandler(context, decodeToolArgs(this, rawArgs))
}

private val argsJson = Json {
  ignoreUnknownKeys = true
  isLenient = true
  coerceInputValues = true
}

/** The serializer of [tool]'s argument class, found from its `Tool<Args>` supertype. */
@Suppress("UNCHECKED_CAST")
fun <A> argsSerializerOf(tool: Tool<A>): KSerializer<A> {
  val type =
    tool::class.allSupertypes.first { it.classifier == Tool::class }.arguments.first().type
      ?: error("Tool ${tool.name} has no argument type")
  return serializer(type) as KSerializer<A>
}

fun <A> decodeToolArgs(tool: Tool<A>, rawArgs: Map<String, Any?>): A =
  argsJson.decodeFromJsonElement(argsSerializerOf(tool), JsonObject(rawArgs.mapValues { toJson(it.value) }))

internal fun toJson(value: Any?): JsonElement =
  when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is List<*> -> JsonArray(value.map { toJson(it) })
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
    else -> JsonPrimitive(value.toString())
  }

/** Describes [tool] to the model, from its argument class and its annotations. */
fun Tool<*>.toToolFunction(): ToolFunction {
  // An MCP server's tool is described by its own input schema.
  if (this is com.google.studiobot.agentsdk.impl.tools.McpToolWrapper) {
    tool.mcpToolFunction(client)?.let { return it }
  }
  val description = this::class.findAnnotation<ToolDescription>()
  val result = this::class.findAnnotation<ToolResult>()
  val text =
    listOfNotNull(
        description?.summary,
        description?.description,
        description?.instructions,
        result?.description?.let { "Returns: $it" },
      )
      .filter { it.isNotBlank() }
      .joinToString("\n\n")
  val descriptor = argsSerializerOf(this).descriptor
  val parameters =
    (0 until descriptor.elementsCount).map { i ->
      FunctionParameter(
        name = descriptor.getElementName(i),
        type = descriptor.getElementDescriptor(i).toParameterType(),
        description =
          descriptor.getElementAnnotations(i).filterIsInstance<ToolArgument>().firstOrNull()?.description ?: "",
        required = !descriptor.isElementOptional(i) && !descriptor.getElementDescriptor(i).isNullable,
      )
    }
  return ToolFunction(name, text, InputSchema.Parameters(parameters))
}

private fun SerialDescriptor.toParameterType(): FunctionParameterType =
  when (val kind: SerialKind = kind) {
    PrimitiveKind.BOOLEAN -> FunctionParameterType.Boolean
    PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.SHORT, PrimitiveKind.BYTE -> FunctionParameterType.Integer
    PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> FunctionParameterType.Number
    StructureKind.LIST -> FunctionParameterType.List(getElementDescriptor(0).toParameterType())
    StructureKind.CLASS, StructureKind.OBJECT ->
      FunctionParameterType.Object(
        (0 until elementsCount).associate { getElementName(it) to getElementDescriptor(it).toParameterType() },
        (0 until elementsCount).filter { !isElementOptional(it) }.map { getElementName(it) },
      )
    SerialKind.ENUM -> FunctionParameterType.Enum(FunctionParameterType.String, (0 until elementsCount).map { getElementName(it) })
    is PolymorphicKind, StructureKind.MAP -> FunctionParameterType.Object(emptyMap())
    else -> FunctionParameterType.String
  }

/** The description of a tool, from its [ToolDescription]. */
class ToolDescriptionText(private val summary: String, private val description: String, private val instructions: String) {
  fun summary(): String = summary

  fun description(): String = description

  fun instructions(): String = instructions
}

/** [this] tool as the user reads it: the summary, and unless [brief] the description, instructions and arguments. */
fun Tool<*>.describe(brief: Boolean): String = buildString {
  val text = toolDescription
  append(text.summary())
  if (brief) return@buildString
  listOf(text.description(), text.instructions()).filter { it.isNotBlank() }.forEach { append("\n\n").append(it) }
  val parameters = (runCatching { toToolFunction().inputSchema }.getOrNull() as? InputSchema.Parameters)?.parameters.orEmpty()
  if (parameters.isNotEmpty()) {
    append("\n\nArguments:")
    parameters.forEach { p -> append("\n- `${p.name}`${if (p.required) "" else " (optional)"}: ${p.description}") }
  }
}
