package com.google.aiplugin.agents.tools

/** Describes one argument of a tool: a primary-constructor parameter of its argument class. */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class ToolArgument(val description: String)
