/*
 * Derives what the model is told about a tool from Kotlin reflection: the serializer of its
 * argument class, the schema type of each parameter, and the function declaration. Each of these
 * reads A from the tool class's Tool<A> supertype. toPromptFunction turns each primary-constructor
 * parameter of that class into a schema parameter. The parameter's type comes from
 * toPromptFunctionParamType, which recurses into lists and nested classes.
 */
package com.google.aiplugin.agents.tools

import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.describe
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.allSupertypes
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/** The kotlinx serializer of the tool's argument class. */
@Suppress("UNCHECKED_CAST")
val <A> Tool<A>.argSerializer: KSerializer<A>
  get() =
    serializer(tool = this)

@Suppress("UNCHECKED_CAST")
private fun <A> serializer(tool: Tool<A>): KSerializer<A> {
  // The projection's type is null for a star projection, which leads to the error below.
  val type = tool::class.allSupertypes.first { it.classifier == Tool::class }.arguments.first().type
  // The serializer is looked up from the full KType of A, so A's nullability and type arguments
  // are kept.
  return serializer(type ?: error("Tool ${tool.name} has no argument type")) as KSerializer<A>
}

/** The schema type of a parameter of Kotlin type [this]. */
fun KType.toPromptFunctionParamType(): Prompt.FunctionParameterType {
  // A classifier that is not a class, such as a type parameter, falls back to String.
  val klass = classifier as? KClass<*> ?: return Prompt.FunctionParameterType.String
  return when {
    klass == String::class -> Prompt.FunctionParameterType.String
    klass == Int::class || klass == Long::class || klass == Short::class -> Prompt.FunctionParameterType.Integer
    klass == Float::class || klass == Double::class -> Prompt.FunctionParameterType.Number
    klass == Boolean::class -> Prompt.FunctionParameterType.Boolean
    // Collections and arrays become a list of their first type argument's schema type, e.g.
    // List<Int> gives List(Integer). An array with no type argument, such as IntArray, gets String
    // elements.
    klass.isSubclassOf(Collection::class) || klass.java.isArray ->
      Prompt.FunctionParameterType.List(
        arguments.firstOrNull()?.type?.toPromptFunctionParamType() ?: Prompt.FunctionParameterType.String
      )
    // Enums are offered as strings limited to the constant names.
    klass.java.isEnum ->
      Prompt.FunctionParameterType.Enum(
        Prompt.FunctionParameterType.String,
        klass.java.enumConstants.map { (it as Enum<*>).name },
      )
    else -> {
      // Any other class becomes an object made from its primary-constructor parameters,
      // recursively. A parameter is required when it has no default and a non-null type, e.g.
      // P(val a: Int, val b: String? = null) requires only a.
      val parameters = klass.primaryConstructor?.parameters.orEmpty()
      Prompt.FunctionParameterType.Object(
        parameters.associate { (it.name ?: "") to it.type.toPromptFunctionParamType() },
        parameters.filter { !it.isOptional && !it.type.isMarkedNullable }.map { it.name ?: "" },
      )
    }
  }
}

/**
 * The function declaration the model sees for [this] tool: its description without the argument
 * list (the arguments become the schema). Null for a tool without a [ToolDescription].
 */
fun Tool<*>.toPromptFunction(): Prompt.Function? {
  // A tool whose toolDescription getter throws, as the SDK adapter's does without its annotation,
  // gets no declaration.
  if (runCatching { toolDescription }.isFailure) return null
  val parameters =
    getArgKlass(this).primaryConstructor?.parameters.orEmpty().map { param ->
      Prompt.FunctionParameter(
        name = param.name ?: "",
        description = param.name?.let { getToolArgument(it)?.description } ?: toolArguments?.get(param)?.description ?: "",
        type = param.type.toPromptFunctionParamType(),
        required = !param.isOptional && !param.type.isMarkedNullable,
      )
    }
  // The arguments go only into the schema, so the description text is built without them. Each
  // parameter's description comes first from getToolArgument by name, then from toolArguments by
  // parameter, and is otherwise empty.
  return Prompt.Function(name, describe(includeArguments = false), Prompt.InputSchema.Parameters(parameters))
}
