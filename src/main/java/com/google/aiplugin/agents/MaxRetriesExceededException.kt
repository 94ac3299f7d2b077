package com.google.aiplugin.agents

/** Thrown when an agent run has used up its budget of model-call retries. */
class MaxRetriesExceededException(message: String) : Exception(message)
