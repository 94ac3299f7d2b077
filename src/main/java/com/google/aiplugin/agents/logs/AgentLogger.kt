/*
 * Writes one info line to the IDE log when each model call or tool call starts and ends, tagged
 * with the call id so the two lines can be paired. The methods are open and the Logger can be
 * injected, so a subclass can record the steps elsewhere.
 */
package com.google.aiplugin.agents.logs

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.estimateTokens
import com.google.aiplugin.agents.harness.DefaultAgentHarness
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Logs the steps of an agent run: each model call and each tool call. */
open class AgentLogger(private val log: Logger = Logger.getInstance(AgentLogger::class.java)) {
  open fun logModelCallStart(project: Project, callId: String, prompt: Prompt, previousPrompt: Prompt?) {
    // Counts the messages added since previousPrompt. With no previous prompt, every message
    // counts as new; 5 messages after 3 gives 2 new.
    val newMessages = prompt.messages.size - (previousPrompt?.messages?.size ?: 0)
    log.info(
      "[${project.name}] model call $callId: ${prompt.messages.size} messages ($newMessages new), " +
        "about ${estimateTokens(prompt)} tokens, ${prompt.functions.size} functions"
    )
  }

  open fun logModelCallEnd(
    project: Project,
    callId: String,
    prompt: Prompt,
    previousPrompt: Prompt?,
    error: Exception?,
    tokenUsage: DefaultAgentHarness.TokenUsageMetadata?,
  ) {
    if (error != null) {
      log.info("[${project.name}] model call $callId failed: ${error.message}")
    } else {
      // A missing token usage is logged as "unknown".
      log.info("[${project.name}] model call $callId done, ${tokenUsage?.totalTokenCount ?: "unknown"} tokens")
    }
  }

  open fun logToolCallStart(callId: String, toolName: String, args: Map<String, Any?>) {
    log.info("tool call $callId: $toolName $args")
  }

  open fun logToolCallEnd(callId: String, toolName: String, responseText: String?, error: Exception?) {
    if (error != null) {
      log.info("tool call $callId ($toolName) failed: ${error.message}")
    } else {
      // Logs at most 200 characters of the response, and a null text prints as "null".
      log.info("tool call $callId ($toolName) done: ${responseText?.take(200)}")
    }
  }
}
