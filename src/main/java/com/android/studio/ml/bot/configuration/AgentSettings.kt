package com.android.studio.ml.bot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The agent's options the chat's options popup sets: whether its tool calls run without asking. */
@Service(Service.Level.APP)
class AgentSettings {
  private val autoApprove = MutableStateFlow(PropertiesComponent.getInstance().getBoolean(AUTO_APPROVE_KEY, false))

  /** Whether the agent's tool calls run without the user's Accept. */
  fun isAutoApproveEnabled(): StateFlow<Boolean> = autoApprove.asStateFlow()

  fun setAutoApproveEnabled(enabled: Boolean) {
    PropertiesComponent.getInstance().setValue(AUTO_APPROVE_KEY, enabled)
    autoApprove.value = enabled
  }

  companion object {
    private const val AUTO_APPROVE_KEY = "StudioBot.Agent.isAutoApprove"

    fun getInstance(): AgentSettings = service()
  }
}
