package com.google.tools.aiplugin.editor.changereview.harness

import com.google.tools.aiplugin.editor.changereview.model.AgentInteractionStats

/** A review query whose turn ended with [cause]; its [stats] are still recorded. */
class AgentInteractionException(val stats: AgentInteractionStats, cause: Throwable) :
  RuntimeException("Agent interaction failed: ${cause.message}", cause)
