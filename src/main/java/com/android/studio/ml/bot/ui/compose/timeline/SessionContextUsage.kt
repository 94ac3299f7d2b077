package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** How much of its model's context window each chat session used in its last request, as the agent reports it. */
@Service(Service.Level.PROJECT)
class SessionContextUsage(@Suppress("unused") private val project: Project) {
  private val _usage = MutableStateFlow<Map<String, ContextUsageV1>>(emptyMap())

  /** The usage of each session, by session id. */
  val usage: StateFlow<Map<String, ContextUsageV1>> = _usage.asStateFlow()

  /** Session [sessionId] sent [tokens] tokens to a model whose window holds [contextLength] tokens. */
  fun report(sessionId: String, tokens: Long, contextLength: Long) {
    _usage.update { it + (sessionId to ContextUsageV1(tokens, contextLength)) }
  }

  companion object {
    fun getInstance(project: Project): SessionContextUsage = project.getService(SessionContextUsage::class.java)
  }
}
