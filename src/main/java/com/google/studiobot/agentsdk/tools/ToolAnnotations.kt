package com.google.studiobot.agentsdk.tools

import kotlinx.serialization.SerialInfo

/** Describes a tool to the model. */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(val summary: String, val description: String = "", val instructions: String = "", val examples: Array<String> = [])

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)

/** Describes an argument of a tool (a property of its argument class). */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@SerialInfo
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class ToolArgument(val description: String)
