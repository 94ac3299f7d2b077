/*
 * Turns a prompt function into an OpenAI chat completions tool whose parameters are a JSON schema.
 * toChatCompletionTool asks parametersSchema for the schema. parametersSchema either parses the
 * JSON schema the function already has or builds one from its parameter list through the recursive
 * typeSchema. Each top-level schema entry is then turned into plain Kotlin values so the SDK's
 * JsonValue can wrap it.
 */
package com.android.studio.ml.backends.openai

import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.core.JsonValue
import com.openai.models.FunctionDefinition
import com.openai.models.FunctionParameters
import com.openai.models.chat.completions.ChatCompletionFunctionTool
import com.openai.models.chat.completions.ChatCompletionTool
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * This function as a chat completions tool. With [forceRequireAll] every parameter is required;
 * with [addEvenIfEmpty] a function without parameters still sends an empty parameters object.
 */
fun Prompt.Function.toChatCompletionTool(strict: Boolean, forceRequireAll: Boolean, addEvenIfEmpty: Boolean): ChatCompletionTool {
  val definition = FunctionDefinition.builder().name(name).description(description)
  // strict is set only when asked for, so a non-strict tool leaves the field out entirely.
  if (strict) definition.strict(true)
  // With no schema (no parameters and addEvenIfEmpty false), the definition carries no parameters
  // field.
  parametersSchema(forceRequireAll, addEvenIfEmpty)?.let { schema ->
    definition.parameters(
      FunctionParameters.builder().putAllAdditionalProperties(schema.mapValues { JsonValue.from(OpenAiChatImpl.toPlain(it.value)) }).build()
    )
  }
  return ChatCompletionTool.ofFunction(ChatCompletionFunctionTool.builder().function(definition.build()).build())
}

/** The JSON schema of this function's parameters; null when it has none and [addEvenIfEmpty] is false. */
internal fun Prompt.Function.parametersSchema(forceRequireAll: Boolean, addEvenIfEmpty: Boolean): JsonObject? =
  when (val schema = inputSchema) {
    is Prompt.InputSchema.Json -> Json.parseToJsonElement(schema.jsonInputSchema).jsonObject
    is Prompt.InputSchema.Parameters ->
      if (schema.parameters.isEmpty() && !addEvenIfEmpty) null
      else
        buildJsonObject {
          put("type", "object")
          // Each parameter name maps to its type schema with its description; associate keeps only
          // the last of two parameters with the same name.
          put("properties", JsonObject(schema.parameters.associate { it.name to typeSchema(it.type, it.description) }))
          // Example: parameters a (required) and b (optional) give required ["a"], or ["a","b"]
          // with forceRequireAll.
          put("required", JsonArray(schema.parameters.filter { forceRequireAll || it.required }.map { JsonPrimitive(it.name) }))
        }
  }

/**
 * Recurses into list elements and object fields; nested schemas get no description because only
 * the top-level call passes one.
 */
private fun typeSchema(type: Prompt.FunctionParameterType, description: String? = null): JsonObject = buildJsonObject {
  when (type) {
    is Prompt.FunctionParameterType.List -> {
      put("type", "array")
      put("items", typeSchema(type.elementType))
    }
    is Prompt.FunctionParameterType.Object -> {
      put("type", "object")
      put("properties", JsonObject(type.fields.mapValues { typeSchema(it.value) }))
      // requiredFields are copied as given, without checking that each one appears among the
      // fields.
      put("required", JsonArray(type.requiredFields.map { JsonPrimitive(it) }))
    }
    is Prompt.FunctionParameterType.Enum -> {
      // An enum keeps the type name of its values and lists the values it allows.
      put("type", type.enumType.getName())
      put("enum", JsonArray(type.values.map { JsonPrimitive(it) }))
    }
    else -> put("type", type.getName())
  }
  // A null or empty description leaves the key out.
  if (!description.isNullOrEmpty()) put("description", description)
}
