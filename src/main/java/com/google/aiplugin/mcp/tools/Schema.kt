/*
 * Converts MCP tool definitions into the host's ToolFunction model, and converts call arguments
 * back into JSON that fits each tool's input schema. qualifiedName builds a client-scoped name of
 * at most 64 characters. toToolFunction serializes the whole schema when it has defs, and
 * otherwise flattens its properties through toFunctionParametersV2 and toFunctionParameterTypeV2.
 * serializeArgs follows the same split: with defs, values go through the generic toJsonElement;
 * without defs, each argument is checked and shaped by instantiate against its property schema,
 * which throws on a mismatch.
 */
package com.google.aiplugin.mcp.tools

import com.google.aiplugin.mcp.McpHostImpl
import com.google.aiplugin.mcp.id
import com.google.studiobot.datamodel.models.FunctionParameter
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import io.modelcontextprotocol.kotlin.sdk.types.McpJson as mcpJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Cap on the whole qualified name, including the "mcp__" prefix and the "__" separator.
 */
private const val MAX_TOOL_NAME_LENGTH = 64
/**
 * When trimming is needed, the client part keeps up to this many characters before the tool name
 * is shortened to make room.
 */
private const val MIN_CLIENT_NAME_LENGTH = 16

fun Tool.qualifiedName(client: Client): String {
    val fixedPrefixLen = 7 // "mcp__" (5) + "__" (2)

    // Sanitizing comes first so that lengths are measured on the final text, and sanitizeName
    // keeps each string's length.
    var clientName = client.id().sanitizeName()
    var toolName = name.sanitizeName()

    val maxAllowedLen = MAX_TOOL_NAME_LENGTH - fixedPrefixLen
    // Example: client 30 and tool 50 characters total 80, over 57; minClientLen is 16, so the tool
    // is cut to 41 and then the client to 16, giving 7+16+41=64.
    if (clientName.length + toolName.length > maxAllowedLen) {
        // A client name shorter than 16 characters is kept whole: with client 10 and tool 60, the
        // tool is cut to 47 and the client stays 10.
        val minClientLen = MIN_CLIENT_NAME_LENGTH.coerceAtMost(clientName.length)

        val maxToolLen = maxAllowedLen - minClientLen
        if (toolName.length > maxToolLen) {
            toolName = toolName.substring(0, maxToolLen)
        }

        val maxClientLen = maxAllowedLen - toolName.length
        if (clientName.length > maxClientLen) {
            clientName = clientName.substring(0, maxClientLen)
        }
    }

    return "mcp__${clientName}__${toolName}"
}

fun Tool.toToolFunction(client: Client?=null): ToolFunction? {
    try {
        // Without a client, the tool's own name is used unsanitized and untruncated.
        val toolName = if (client != null) qualifiedName(client) else name

        // Schemas with defs are passed through as serialized JSON rather than flattened into
        // parameters.
        return if (this.inputSchema.defs != null) {
            val schema = mcpJson.encodeToString(ToolSchema.serializer(), this.inputSchema)
            ToolFunction(
                name = toolName,
                description = description ?: "",
                inputSchema = InputSchema.Json(schema)
            )
        } else {
            ToolFunction(
                name = toolName,
                description = description ?: "",
                inputSchema = InputSchema.Parameters(
                    parameters = this.inputSchema.toFunctionParametersV2()
                )
            )
        }
    }
    // Schema errors are logged and yield null instead of propagating.
    catch (exn: Exception) {
        // Any failure in naming or schema conversion, including the !! lookups in
        // toFunctionParameterTypeV2, ends here and the tool is reported as null.
        McpHostImpl.LOG.warn("Couldn't parse tool input schema: $inputSchema", exn)
        return null
    }
}

fun ToolSchema.serializeArgs(arguments: Map<String, Any?>): Map<String, JsonElement> {
    return if (defs != null) {
        // Every argument is kept and converted without any check against the schema.
        arguments.mapValues { toJsonElement(it.value) }
    } else {
        // Arguments with no matching property are dropped, a null properties map yields an empty
        // result, and an instantiate failure propagates to the caller.
        arguments.mapNotNull { (name, value) ->
            properties?.get(name)?.instantiate(value)?.let { name to it }
        }.toMap()
    }
}

/**
 * Recursively converts plain Kotlin values; map keys become strings through toString.
 */
private fun toJsonElement(value: Any?): JsonElement {
    return when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { toJsonElement(it) })
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJsonElement(it.value) })
        else -> JsonPrimitive(value.toString()) // Fallback
    }
}

fun ToolSchema.toFunctionParametersV2(): List<FunctionParameter> {
    // A parameter counts as required only when its name is in the schema's required list, and a
    // missing description becomes "".
    return properties?.map { (name, type) ->
        FunctionParameter(
            name = name,
            type = type.toFunctionParameterTypeV2(),
            description = type.jsonObject["description"]?.jsonPrimitive?.contentOrNull ?: "",
            required = this.required?.contains(name) ?: false
        )
    } ?: emptyList()
}

/**
 * Builds a JsonElement from value by walking the schema, and throws IllegalArgumentException when
 * the value does not fit.
 */
fun JsonElement.instantiate(value: Any?): JsonElement {
    val anyOf = jsonObject["anyOf"]?.jsonArray
    if (anyOf != null) {
        // Alternatives are tried in order and the first that accepts wins; for [integer, string],
        // "5" fails integer and is taken as a string.
        anyOf.forEach { schema ->
            try {
                return schema.instantiate(value)
            } catch (e: Exception) {
                // Try the next schema
            }
        }
        throw IllegalArgumentException("Value does not match any of the schemas in 'anyOf'")
    }

    val enums = jsonObject["enum"]?.jsonArray
    if (enums != null) {
        // Enum entries are compared as string content, and only String values can match, so a
        // Number never matches a numeric enum.
        val enumValues = enums.map { it.jsonPrimitive.content }
        if (value is String && enumValues.contains(value)) {
            return JsonPrimitive(value)
        } else {
            throw IllegalArgumentException("Value '$value' is not a valid enum value: ${enumValues.joinToString()}")
        }
    }

    val valueType = value?.let { it::class.simpleName } ?: "null"

    return when (jsonObject["type"]?.jsonPrimitive?.content) {
        "string" -> if (value is String) JsonPrimitive(value) else throw IllegalArgumentException("Expected String, but `$value` is $valueType")
        "number" -> if (value is Number) JsonPrimitive(value) else throw IllegalArgumentException("Expected Number, but `$value` is $valueType")
        "integer" -> if (value is Number) {
            // Other numbers are truncated by toInt, so 3.9 becomes 3.
            if (value is Int) JsonPrimitive(value) else JsonPrimitive(value.toInt())
        } else throw IllegalArgumentException("Expected Int, but `$value` is $valueType")
        "boolean" -> if (value is Boolean) JsonPrimitive(value) else throw IllegalArgumentException("Expected Boolean, but `$value` is $valueType")
        "array" -> {
            val itemsSchema =
                jsonObject["items"]?.jsonObject ?: throw IllegalArgumentException("Array schema missing 'items' property")
            // Each element is checked recursively against the items schema.
            if (value is List<*>) JsonArray(value.map { itemsSchema.instantiate(it) }) else throw IllegalArgumentException("Expected `$value` to be List, but got $valueType")
        }
        "object" -> {
            val props = jsonObject["properties"]?.jsonObject
                ?: throw IllegalArgumentException("Object schema missing 'properties' property")
            if (value is Map<*, *>) {
                // Declared properties absent from the map are omitted from the output. Keys not
                // declared in the schema are dropped.
                JsonObject(props.filterKeys { value.containsKey(it) }.mapValues { (key, propSchema) ->
                    propSchema.instantiate(value[key])
                })
            } else {
                throw IllegalArgumentException("Expected `$value` to be Map, but got $valueType")
            }
        }
        "null" -> if (value == null) JsonNull else throw IllegalArgumentException("Value '$value' is not null")
        else -> {
            // Unhandled types fall back to the value's string form.
            McpHostImpl.LOG.warn("Unhandled schema type: ${jsonObject["type"]?.jsonPrimitive?.content}")
            // A null value here becomes the string "null".
            JsonPrimitive(value.toString())
        }
    }
}

/**
 * Maps one property schema onto the host's parameter type model.
 */
private fun JsonElement.toFunctionParameterTypeV2(): FunctionParameterType {
    val anyOf = jsonObject["anyOf"]?.jsonArray
    if (anyOf != null) {
        // Only the first anyOf alternative is used, and an empty anyOf throws from first().
        return anyOf.first().toFunctionParameterTypeV2()
    }

    // Enum values are gathered here and wrap the base type found below.
    val enumValues = jsonObject["enum"]?.jsonArray?.map { it.jsonPrimitive.content }

    val typeStr = jsonObject["type"]?.jsonPrimitive?.content
    val baseType = when (typeStr) {
        "string" -> FunctionParameterType.String
        "number" -> FunctionParameterType.Number
        "integer" -> FunctionParameterType.Integer
        "boolean" -> FunctionParameterType.Boolean
        "array" -> {
            // A missing items key throws here.
            val itemsSchema = jsonObject["items"]!!
            FunctionParameterType.List(itemsSchema.jsonObject.toFunctionParameterTypeV2())
        }

        "object" -> {
            val fields = mutableMapOf<String, FunctionParameterType>()
            val props = jsonObject["properties"]!!.jsonObject
            props.forEach { (key, propSchema) ->
                fields[key] = propSchema.jsonObject.toFunctionParameterTypeV2()
            }
            // Nested objects carry their own required list, or an empty one when none is declared.
            val required = jsonObject["required"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            FunctionParameterType.Object(fields, required)
        }

        else -> FunctionParameterType.String // Default to string for unknown or null types
    }

    return if (enumValues != null) {
        FunctionParameterType.Enum(baseType, enumValues)
    } else {
        baseType
    }
}

private fun String.sanitizeName(): String {
    // Each disallowed character becomes one underscore, so "my-server.v2" becomes "my_server_v2".
    return replace(Regex("[^a-zA-Z0-9_]"), "_")
}
