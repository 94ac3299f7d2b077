package com.android.studio.ml.bot

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The chat model the user chose, among the models the registered chat model providers offer now. Without a
 * choice, or when the chosen model is no longer offered, the first available model is used.
 */
@Service(Service.Level.APP)
class ChatModelManager(scope: CoroutineScope) {
  private val providers: List<ChatModelProvider>
    get() = ChatModelProvider.allProviders

  private val chosenModelId = MutableStateFlow<ModelId?>(null)

  /** What each provider offers now, by provider name. */
  val availableModels: StateFlow<Map<String, ChatModelProviderState>> =
    (if (providers.isEmpty()) flowOf(emptyMap())
     else combine(providers.map { provider -> provider.v1State.map { provider.name to it } }) { it.toMap() })
      .stateIn(scope, SharingStarted.Eagerly, providers.associate { it.name to it.v1State.value })

  /** The chosen model while it is offered; else null. */
  val currentChatModel: StateFlow<Model?> =
    combine(chosenModelId, availableModels) { id, available -> id?.takeIf { isOffered(it, available) }?.let { modelFor(it) } }
      .stateIn(scope, SharingStarted.Eagerly, null)

  /** The chosen model, or the first available one. */
  @get:JvmName("currentChatModelOrDefaultValue")
  val currentChatModelOrDefault: Model?
    get() = getCurrentChatModelOrDefault()

  fun getCurrentChatModelOrDefault(): Model? =
    currentChatModel.value
      ?: chosenModelId.value?.takeIf { isOffered(it, currentStates()) }?.let { modelFor(it) }
      ?: currentStates().values.asSequence()
        .filterIsInstance<ChatModelProviderState.Available>()
        .flatMap { it.configs }
        .firstNotNullOfOrNull { modelFor(it.Id) }

  fun setChatModel(modelId: ModelId) {
    chosenModelId.value = modelId
  }

  private fun currentStates(): Map<String, ChatModelProviderState> = providers.associate { it.name to it.v1State.value }

  private fun isOffered(id: ModelId, states: Map<String, ChatModelProviderState>): Boolean =
    states.values.filterIsInstance<ChatModelProviderState.Available>().any { state -> state.configs.any { it.Id == id } }

  private fun modelFor(id: ModelId): Model? = providers.firstNotNullOfOrNull { it.getModel(id) }

  companion object {
    @JvmStatic
    fun getInstance(): ChatModelManager = ApplicationManager.getApplication().getService(ChatModelManager::class.java)
  }
}
