package com.google.studiobot.datamodel.harness

/** A fault of the agent harness itself (not of a tool or the model). */
class HarnessException(message: String, cause: Throwable? = null) : Exception(message, cause)
