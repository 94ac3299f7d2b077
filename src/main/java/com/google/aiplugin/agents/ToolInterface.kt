package com.google.aiplugin.agents

// The Tool interface itself; Tool.kt holds only extension functions on it.

import com.android.tools.idea.studiobot.Content.FunctionCall
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.getArgKlass
import com.google.studiobot.agentsdk.tools.ReflectionUtil
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor

/**
 * A tool that a chat agent can call with arguments of type [T]: the primary-constructor
 * parameters of [T], described by [ToolArgument] annotations. The tool class carries a
 * [ToolDescription] and may carry a [ToolResult].
 */
interface Tool<T> {
  val name: String

  val toolDescription: ToolDescription
    get() = this::class.findAnnotation<ToolDescription>() ?: error("Missing @ToolDescription on tool $name")

  /** The [ToolArgument] of each annotated parameter of the argument class. */
  val toolArguments: Map<KParameter, ToolArgument>?
    get() =
      getArgKlass(this).primaryConstructor?.parameters?.mapNotNull { param ->
        param.findAnnotation<ToolArgument>()?.let { param to it }
      }?.toMap()

  val toolResult: ToolResult?
    get() = this::class.findAnnotation<ToolResult>()

  /** A description of the argument [name] that replaces its annotation; null keeps the annotation. */
  fun getToolArgument(name: String): ToolArgument? = null

  /** Makes the handler of one call; a tool that cannot run (e.g. one restored by name only) throws. */
  fun createHandler(context: ToolContext, args: T): ToolHandler =
    throw UnsupportedOperationException("Tool $name cannot be run")

  /** Makes the handler of [call], with the arguments the model sent; throws on bad arguments. */
  fun createToolHandler(context: ToolContext, call: FunctionCall): ToolHandler =
    createHandler(context, ReflectionUtil.instantiateArgs(getArgKlass(this), call.args))
}

fun ToolDescription.summary(): String = summary

fun ToolDescription.description(): String = description

fun ToolDescription.instructions(): String = instructions

fun ToolDescription.examples(): List<String> = examples.toList()

fun ToolArgument.description(): String = description

fun ToolResult.description(): String = description
