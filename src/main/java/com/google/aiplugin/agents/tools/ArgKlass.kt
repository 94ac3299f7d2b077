package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.Tool
import kotlin.reflect.KClass
import kotlin.reflect.full.allSupertypes

// The argument class of a tool; kept apart from ToolReflection.kt so that it builds without the
// rest of the tool reflection.

/** The argument class [A] of [tool], read from its `Tool<A>` supertype. */
@Suppress("UNCHECKED_CAST")
fun <A> getArgKlass(tool: Tool<A>): KClass<A & Any> =
  tool::class.allSupertypes.first { it.classifier == Tool::class }.arguments.first().type?.classifier
    as? KClass<A & Any> ?: error("Tool ${tool.name} has no argument class")

@JvmName("getArgKlassOfTool")
fun <A> Tool<A>.getArgKlass(): KClass<A & Any> = getArgKlass(this)

val <A> Tool<A>.argKlass: KClass<A & Any>
  @JvmName("argKlassOfTool") get() = getArgKlass(this)

