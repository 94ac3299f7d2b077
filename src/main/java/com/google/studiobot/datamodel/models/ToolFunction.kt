/*
 * Describes the tools offered to the model. Each tool has a name, a description and an input
 * schema, given either as raw JSON text or as typed parameters that can nest through lists,
 * objects and enums.
 */
package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

/** A tool offered to the model. */
@Serializable
data class ToolFunction(val name: String, val description: String, val inputSchema: InputSchema)

@Serializable
sealed interface InputSchema {
  @Serializable data class Json(val jsonInputSchema: String) : InputSchema

  @Serializable data class Parameters(val parameters: List<FunctionParameter>) : InputSchema
}

@Serializable
data class FunctionParameter(
  val name: String,
  val type: FunctionParameterType,
  val description: String,
  val required: Boolean,
)

/**
 * Its String, Boolean and List members shadow the Kotlin types inside this interface, which is why
 * Object and Enum spell out kotlin.String and kotlin.collections.List.
 */
@Serializable
sealed interface FunctionParameterType {
  @Serializable data object String : FunctionParameterType

  @Serializable data object Number : FunctionParameterType

  @Serializable data object Integer : FunctionParameterType

  @Serializable data object Boolean : FunctionParameterType

  @Serializable data class List(val item: FunctionParameterType) : FunctionParameterType

  @Serializable
  data class Object(
    val fields: Map<kotlin.String, FunctionParameterType>,
    val required: kotlin.collections.List<kotlin.String> = emptyList(),
  ) : FunctionParameterType

  @Serializable
  data class Enum(val base: FunctionParameterType, val values: kotlin.collections.List<kotlin.String>) :
    FunctionParameterType
}
