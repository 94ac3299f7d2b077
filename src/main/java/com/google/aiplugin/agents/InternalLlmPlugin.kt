package com.google.aiplugin.agents

/** Marks API internal to the agent runtime. */
@RequiresOptIn(message = "Internal API of the agent runtime.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.CONSTRUCTOR)
annotation class InternalLlmPlugin
