package com.google.studiobot.controller

import com.google.studiobot.agentsdk.conversations.ConversationMetadata
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.ModelApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The model picked in an agent window: the saved choice at first, then each pick, which is handed
 * to [onSelected] to configure the active conversation ([activeMetadata]).
 */
class AgentWindowSelectionHandler(
  @Suppress("unused") private val activeMetadata: StateFlow<ConversationMetadata?>,
  private val onSelected: (ModelApi) -> Unit,
  @Suppress("unused") private val scope: CoroutineScope,
  initialModelId: ModelId? = runCatching { StudioBotSettings.getInstance().agentModelId.value }.getOrNull(),
) : ModelSelectionHandler {
  private val selected = MutableStateFlow(initialModelId)

  override val selectedModelId: StateFlow<ModelId?> = selected

  override fun onModelSelected(model: ModelApi) {
    selected.value = ModelId.getId(model.config)
    onSelected(model)
  }
}
