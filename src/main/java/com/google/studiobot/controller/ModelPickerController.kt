/*
 * Builds the state of a model picker and applies what the user picks in it. Each provider's state
 * flow is combined into provider/state pairs, and the models of available providers are flattened
 * from those pairs. The selected model comes from the handler's selected id, falling back to a
 * default. The UI state is rebuilt from the pairs, the selection and the settings' set of
 * providers with new models. All derived flows start eagerly in the given scope, and picker events
 * flow back through handleEvent into the selection handler, the settings or the navigation
 * callback.
 */
package com.google.studiobot.controller

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelApiProviderState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.settings.StudioBotSettings
import com.google.studiobot.datamodel.models.LocalModelApi
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelRunningState
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerLabel
import com.google.studiobot.ui.ModelPickerUiState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.collections.immutable.PersistentSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Property order matters: selectedModel's initializer calls getDefaultModel, which reads
 * availableModelsFlow, so both provider flows must be declared above it.
 */
class ModelPickerController(
  private val project: Project?,
  private val scope: CoroutineScope,
  private val modelSelectionHandler: ModelSelectionHandler,
  private val settings: () -> StudioBotSettings,
  /**
   * Source of model providers that determine which models are available for selection.
   */
  providers: Iterable<ModelApiProvider>,
  /**
   * Supplier for the current [ModelSetManager], used to determine the default model if no override
   * is picked by the user.
   */
  private val modelSetManager: () -> ModelSetManager?,
  /**
   * Callback to navigate the user to the model configuration settings page.
   *
   * @param providerName Optional name of the provider the navigation was triggered for.
   */
  private val navigateToModelProviderSettings: ((providerName: String?) -> Unit)? =
    { _ ->
      scope.launch(Dispatchers.EDT) {
        // The default callback switches to the EDT before opening the settings page and ignores
        // the provider name.
        project.openStudioBotSettings(UITabs.MODELS)
      }
      Unit
    },
  /**
   * Configuration flag to restrict the picker to only show fully available models.
   * If true, hides providers in [ModelApiProviderState.ActionRequired] or [ModelApiProviderState.OnboardingRequired] states.
   */
  private val onlyShowAvailableModels: Boolean = false,
  /** Whether models of providers other plug-ins register are offered too (the providers given come from the extension point). */
  private val searchForExternalModelsInLoadedPlugins: Boolean = false,
) {
  // Pairs each provider with its latest state.
  private val providersWithStatesFlow =
    combine(providers.map { it.state }) { states -> providers.zip(states) }
      .stateIn(scope, SharingStarted.Eagerly, emptyList())

  // Only Available providers contribute models. Every other state adds nothing, so such a
  // provider's models drop out of selection until it becomes Available again.
  private val availableModelsFlow =
    providersWithStatesFlow
      .mapStateIn<List<Pair<ModelApiProvider, ModelApiProviderState>>, List<ModelApi>>(
        scope = scope,
        started = SharingStarted.Eagerly,
      ) { providersWithStates ->
        providersWithStates.flatMap { (_, state) ->
          when (state) {
            is ModelApiProviderState.Available -> state.models
            is ModelApiProviderState.ActionRequired -> emptyList()
            is ModelApiProviderState.OnboardingRequired -> emptyList()
            is ModelApiProviderState.Unavailable -> emptyList()
          }
        }
      }

  // The seed is computed at construction from the flows' current values. If providers have not
  // reported yet, it rests on the model set manager's Thinking model or stays null.
  val selectedModel: StateFlow<ModelApi?> =
    combine(
        availableModelsFlow,
        modelSelectionHandler.selectedModelId,
        settings().agentModelId,
      ) { availableModels, selectedModelId, _ ->
        // The preference flow also triggers a recomputation, but we aren't using it directly
        computeModelApi(availableModels, selectedModelId, getDefaultModel())
      }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        computeModelApi(
          availableModelsFlow.value,
          modelSelectionHandler.selectedModelId.value,
          getDefaultModel(),
        ),
      )

  val uiState: StateFlow<ModelPickerUiState> =
    combine(providersWithStatesFlow, selectedModel, settings().providersWithNewModels) {
        // Recomputed whenever provider states, the selected model or the set of providers flagged
        // with new models changes.
        providersWithStates,
        currentModel,
        providersWithNewModels ->
        val currentModelInfo = currentModel?.config
        // A missing display name falls back to the raw config id.
        val currentModelForDisplay = currentModelInfo?.let { it.displayName ?: it.id }
        // Only local models carry a running state; all others count as Unspecified, which later
        // yields a plain text label.
        val currentModelRunningState =
          if (currentModel is LocalModelApi) currentModel.state
          else ModelRunningState.Unspecified

        val items =
          buildItems(
            providersWithStates = providersWithStates,
            currentModelId = currentModelInfo?.let { ModelId.getId(it) },
            newModelsAvailableProviders = providersWithNewModels,
          )

        // Whenever onlyShowAvailableModels is false, buildItems always appends Manage Models, so
        // items and modelWasPickedByUser are never empty or false in that mode.
        ModelPickerUiState(
          currentModelForDisplay =
            currentModelForDisplay?.let {
              labelWithOptionalRunningState(it, currentModelRunningState)
            },
          items = items,
          modelWasPickedByUser = items.isNotEmpty(),
          notificationReason =
            if (providersWithNewModels.isNotEmpty()) {
              // Any flagged provider raises the notification, even if it is not in the current
              // provider list.
              ModelPickerUiState.NotificationReason.NEW_MODELS_AVAILABLE
            } else null,
        )
      }
      .stateIn(
        scope,
        SharingStarted.Eagerly,
        ModelPickerUiState(
          currentModelForDisplay = ModelPickerLabel.LoadingLabel("Loading..."),
          items = emptyList(),
          modelWasPickedByUser = false,
        ),
      )

  private fun computeModelApi(
    availableModels: List<ModelApi>,
    selectedModelId: ModelId?,
    defaultModel: ModelApi?,
  ): ModelApi? {
    // An id with no match among available models, including a null id, yields the default. This
    // keeps a stale selection from surviving after its provider leaves Available.
    return availableModels.find { ModelId.getId(it.config) == selectedModelId } ?: defaultModel
  }

  private fun getDefaultModel(): ModelApi? {
    val availableModels = availableModelsFlow.value
    // The model set manager's Thinking slot wins. Otherwise the first available model in provider
    // order is used, and the result is null when there is neither.
    return modelSetManager()?.getModel(ModelSlot.Thinking) ?: availableModels.firstOrNull()
  }

  fun handleEvent(event: ModelPickerEvent) {
    when (event) {
      is ModelPickerEvent.SelectModel -> {
        // Only models currently offered by an Available provider can be picked; an unknown id is
        // silently ignored.
        val selectedModel =
          availableModelsFlow.value.find { ModelId.getId(it.config) == event.modelId }
        if (selectedModel != null) {
          // The handler is told first, and then the id is persisted in settings. The handler's
          // selectedModelId and the settings' agentModelId flow both re-trigger selectedModel.
          modelSelectionHandler.onModelSelected(selectedModel)
          settings().setAgentModelId(ModelId.getId(selectedModel.config))
        }
      }
      is ModelPickerEvent.TriggerSettingsNavigation -> {
        val providerName = event.providerName
        // Action ids other than these two do nothing. A null navigation callback turns both into
        // no-ops, apart from clearing the flag.
        when (event.actionId) {
          "manage_models" -> navigateToModelProviderSettings?.invoke(providerName)
          "new_models_available" -> {
            // Clearing the flag removes the provider from providersWithNewModels, which hides both
            // the notification and that provider's "New models available..." entry on the next UI
            // state.
            providerName?.let { settings().setNewModelsAvailable(it, false) }
            navigateToModelProviderSettings?.invoke(providerName)
          }
        }
      }
      is ModelPickerEvent.TriggerSetup -> {}
    }
  }

  private fun buildItems(
    providersWithStates: List<Pair<ModelApiProvider, ModelApiProviderState>>,
    currentModelId: ModelId?,
    newModelsAvailableProviders: PersistentSet<String>,
  ): List<ModelPickerItemUiState> {
    val items = mutableListOf<ModelPickerItemUiState>()
    // Tracks whether any section has been emitted yet, so that dividers appear only between
    // sections, never before the first.
    var isFirstEntry = true

    providersWithStates.forEach { (provider, state) ->
      when (state) {
        is ModelApiProviderState.Available -> {
          // Sections are keyed by each model's provider name, or its class when the name is null,
          // not by the provider object. Models named A, A and B give Header A with two models,
          // then Divider, then Header B with one model.
          state.models.groupBy { it.config.providerName ?: it.config.providerClass }.forEach {
            (providerName, models) ->
            if (!isFirstEntry) items.add(ModelPickerItemUiState.Divider) else isFirstEntry = false
            items.add(ModelPickerItemUiState.Header(providerName))

            // The flag is matched against the section name, which may be a provider class when no
            // name is set.
            if (providerName in newModelsAvailableProviders && !onlyShowAvailableModels) {
              items.add(
                ModelPickerItemUiState.NavigateToSettingsItem(
                  id = "new_models_available",
                  label = "New models available...",
                  providerName = providerName,
                )
              )
            }

            models.forEach { model ->
              val modelInfo = ModelInfo.getInfo(model.config)
              val modelRunningState =
                if (model is LocalModelApi) model.state else ModelRunningState.Unspecified
              items.add(
                ModelPickerItemUiState.SelectableModel(
                  id = modelInfo.modelId,
                  displayLabel =
                    labelWithOptionalRunningState(modelInfo.displayName, modelRunningState),
                  isSelected = modelInfo.modelId == currentModelId,
                )
              )
            }
          }
        }
        is ModelApiProviderState.ActionRequired -> {
          // ActionRequired and OnboardingRequired render identically: a header with the provider's
          // name and one setup item that carries the state's label and action id.
          if (!onlyShowAvailableModels) {
            if (!isFirstEntry) items.add(ModelPickerItemUiState.Divider) else isFirstEntry = false
            items.add(ModelPickerItemUiState.Header(provider.name))
            items.add(
              ModelPickerItemUiState.ProviderSetupItem(
                id = provider.id,
                label = state.label,
                actionId = state.actionId,
              )
            )
          }
        }
        is ModelApiProviderState.OnboardingRequired -> {
          if (!onlyShowAvailableModels) {
            if (!isFirstEntry) items.add(ModelPickerItemUiState.Divider) else isFirstEntry = false
            items.add(ModelPickerItemUiState.Header(provider.name))
            items.add(
              ModelPickerItemUiState.ProviderSetupItem(
                id = provider.id,
                label = state.label,
                actionId = state.actionId,
              )
            )
          }
        }
        is ModelApiProviderState.Unavailable -> {}
      }
    }

    // The trailing Manage Models entry gets a divider only when at least one section came before
    // it, so an otherwise empty list holds just that entry.
    if (!onlyShowAvailableModels) {
      if (!isFirstEntry) items.add(ModelPickerItemUiState.Divider)
      items.add(ModelPickerItemUiState.NavigateToSettingsItem("manage_models", "Manage Models..."))
    }
    return items
  }

  // An Unspecified state gives plain text; any other state is shown alongside the name as a status
  // label.
  private fun labelWithOptionalRunningState(
    displayName: String,
    uiState: ModelRunningState,
  ): ModelPickerLabel =
    if (uiState == ModelRunningState.Unspecified) ModelPickerLabel.Text(displayName)
    else ModelPickerLabel.StatusLabel(displayName = displayName, runningState = uiState)
}
