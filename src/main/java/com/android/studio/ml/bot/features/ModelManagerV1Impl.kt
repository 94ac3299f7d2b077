package com.android.studio.ml.bot.features

import com.android.studio.ml.ChatModelProvider
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.combineStateIn
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.getInfo
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelInfo
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.openapi.components.Service
import com.intellij.platform.util.coroutines.flow.mapStateIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.reflect.KClass

/**
 * Manager responsible for retrieving model-related information at runtime for various feature
 * categories and features.
 *
 * Models are resolved either through user overrides stored in settings, through the providers
 * that are currently available, or through the [ModelSlot]s of the active [ModelSet].
 */
@Service(Service.Level.APP)
internal class ModelManagerV1Impl(
  private val coroutineScope: CoroutineScope,
  private val appSettings: () -> StudioBotAppSettings,
  modelProvidersFetcher: () -> Iterable<ModelProvider>,
  chatModelProviders: () -> Iterable<ChatModelProvider>,
  private val modelFinder: (ModelId) -> Model?) : ModelManagerV1 {

  /**
   * Used when the platform creates the service. Extension lists are wrapped in lambdas so they are
   * read when the finders are built, not at construction of the lambdas.
   */
  @Suppress("unused") constructor(coroutineScope: CoroutineScope) : this(
    coroutineScope = coroutineScope,
    appSettings = StudioBotAppSettings::getInstance,
    modelProvidersFetcher = { ModelProvider.EP_NAME.extensionList },
    chatModelProviders = { ChatModelProvider.EP_NAME.extensionList },
    modelFinder = ChatModelProvider::getModel
  )

  /** The currently active model set. */
  override val currentModelSet: StateFlow<ModelSet> =
    combineStateIn(coroutineScope, appSettings().activeModelSet, appSettings().modelSets) { activeModelSet, modelSets ->
      currentModelSetCombiner(activeModelSet, modelSets)
    }

  /**
   * Each map caches one flow per key, so repeated calls with the same feature or category share
   * one StateFlow instead of starting another collector in coroutineScope.
   */
  private val availableModelsByFeature: MutableMap<Feature<*>, StateFlow<List<ModelInfo>>> = mutableMapOf()
  private val availableModelsByCategory: MutableMap<FeatureCategory<*>, StateFlow<List<ModelInfo>>> = mutableMapOf()
  private val currentModelByFeature: MutableMap<Feature<*>, StateFlow<*>> = mutableMapOf()
  private val currentModelByCategory: MutableMap<FeatureCategory<*>, StateFlow<*>> = mutableMapOf()
  private val chatModelFinder: ModelFinder<Model> = ChatModelFinder(coroutineScope, appSettings, chatModelProviders, modelFinder)
  private val completionModelFinder: ModelFinder<CompletionModel> = CompletionModelFinder(coroutineScope, appSettings, modelProvidersFetcher)

  /**
   * Gets a state flow of [ModelInfo]s that can be used by the specified [feature].
   *
   * The list contains the models available for [feature.category] filtered by
   * [Feature.canUseModel]. The resulting flow is cached per feature.
   */
  override fun <M : Any> getAvailableModels(feature: Feature<M>): StateFlow<List<ModelInfo>> {
    return synchronized(availableModelsByFeature) {
      availableModelsByFeature.getOrPut(feature) {
        getModelFinder(feature.category.modelClass).availableModelInfos.mapStateIn(coroutineScope) { all ->
          all.filter { feature.canUseModel(it.modelId) }
        }
      }
    }
  }

  /**
   * Gets a state flow of [ModelInfo]s that can be used in the specified [category].
   *
   * This is the list of all models available for this [category]. The resulting flow is cached
   * per category.
   */
  override fun <M : Any> getAvailableModels(category: FeatureCategory<M>): StateFlow<List<ModelInfo>> {
    return synchronized(availableModelsByCategory) {
      availableModelsByCategory.getOrPut(category) {
        getModelFinder(category.modelClass).availableModelInfos
      }
    }
  }

  /** Sets the active model set to the given [modelSet]. */
  override fun setCurrentModelSet(modelSet: ModelSet) {
    appSettings().setCurrentModelSet(modelSet.id)
  }

  /**
   * Gets the state flow of [M] that will be used by [feature].
   *
   * It will be automatically recalculated when the overrides in settings or the available
   * providers change. An override for the feature wins over an override for its category; without
   * either, the default model that the feature can use is picked.
   */
  override fun <M : Any> getModel(feature: Feature<M>): StateFlow<M?> {
    // The unchecked cast holds because the stored flow came from the finder chosen by this
    // feature's category model class, so its element type is M.
    return synchronized(currentModelByFeature) {
      currentModelByFeature.getOrPut(feature) {
        getModelFinder(feature.category.modelClass).getModel(feature)
      }
    } as StateFlow<M?>
  }

  /**
   * Model specific method that supports selecting specific [ModelSlot] of the active model set
   * if there is no override specified by the user for the [feature] or its category.
   */
  override fun getModel(feature: Feature<Model>, modelSlot: ModelSlot): StateFlow<Model?> {
    // Overrides are keyed by the class's simple name, and a feature override takes precedence over
    // its category's. If modelFinder returns null for the override id, the model set's slot is
    // used instead. Unlike getModel(feature), this overload is not cached, so each call builds new
    // flows in coroutineScope.
    val categoryOverrideModelId =
      appSettings().modelOverrides.mapStateIn(coroutineScope) { featureOverrides ->
        featureOverrides[feature::class.simpleName] ?: featureOverrides[feature.category::class.simpleName]
      }

    return combineStateIn(coroutineScope, categoryOverrideModelId, currentModelSet) { override, modelSet ->
      override?.let(modelFinder) ?: modelSet?.models?.get(modelSlot)?.let(modelFinder)
    }
  }

  /**
   * Gets the state flow of [M] that will be used by features in [category].
   *
   * It will be automatically recalculated when the overrides in settings or the available
   * providers change. Without an override for the [category], the first model that can be
   * instantiated is picked.
   */
  override fun <M : Any> getModel(category: FeatureCategory<M>): StateFlow<M?> {
    return synchronized(currentModelByCategory) {
      currentModelByCategory.getOrPut(category) {
        getModelFinder(category.modelClass).getModel(category)
      }
    } as StateFlow<M?>
  }

  /**
   * Model specific method that supports selecting specific [ModelSlot] of the active model set
   * if there is no override specified by the user for the [category].
   */
  override fun getModel(category: FeatureCategory<Model>, modelSlot: ModelSlot): StateFlow<Model?> {
    // Only the category override is consulted here. A null from modelFinder for it falls back to
    // the slot of the current model set.
    val categoryOverrideModelId = appSettings().modelOverrides.mapStateIn(coroutineScope) { it[category::class.simpleName] }
    return combineStateIn(coroutineScope, categoryOverrideModelId, currentModelSet) { override, modelSet ->
      override?.let(modelFinder) ?: modelSet?.models?.get(modelSlot)?.let(modelFinder)
    }
  }

  /**
   * Returns a state flow of [Model] that denotes currently picked model for the [ModelSlot] of
   * the active model set.
   */
  override fun getModel(modelSlot: ModelSlot): StateFlow<Model?> {
    return currentModelSet.mapStateIn(coroutineScope) { modelSet -> modelSet?.models?.get(modelSlot)?.let(modelFinder) }
  }

  /** Overrides the [ModelId] selected by the [category] to the given [id]. */
  override fun <M : Any> overrideModel(category: FeatureCategory<M>, id: ModelId) {
    appSettings().overrideModel(category, id)
  }

  /** Overrides the [ModelId] selected by the [feature] to the given [id]. */
  override fun <M : Any> overrideModel(feature: Feature<M>, id: ModelId) {
    appSettings().overrideModel(feature, id)
  }

  /** Removes any [ModelId] override for [category]. */
  override fun <M : Any> unsetOverride(category: FeatureCategory<M>) =
    appSettings().unsetOverride(category)

  /** Removes any [ModelId] override for [feature]. */
  override fun <M : Any> unsetOverride(feature: Feature<M>) = appSettings().unsetOverride(feature)

  /**
   * Only Model and CompletionModel are supported; any other class throws IllegalStateException.
   * The cast is sound because each branch returns the finder for exactly that class.
   */
  private fun <M: Any> getModelFinder(modelClass: KClass<M>): ModelFinder<M> = when (modelClass) {
    Model::class -> chatModelFinder
    CompletionModel::class -> completionModelFinder
    else -> error("Unexpected model class: ${modelClass.simpleName}")
  } as ModelFinder<M>

  private interface ModelFinder<M: Any> {
    val availableModelInfos: StateFlow<List<ModelInfo>>
    fun getModel(feature: Feature<M>): StateFlow<M?>
    fun getModel(category: FeatureCategory<M>): StateFlow<M?>
  }

  private sealed class ModelFinderImpl<M: Any, P>(
    private val coroutineScope: CoroutineScope,
    private val appSettings: () -> StudioBotAppSettings,
    private val availableModelProviders: StateFlow<List<P>>) : ModelFinder<M> {

    /**
     * Providers whose info is null are dropped, so this list can be shorter than the provider
     * list.
     */
    override val availableModelInfos = availableModelProviders.mapStateIn(coroutineScope) { all ->
      all.mapNotNull(this::getModelInfo)
    }

    protected abstract fun getModelInfo(p: P): ModelInfo?
    protected abstract fun getModelId(p: P): ModelId?
    protected abstract fun getModel(p: P): M?

    override fun getModel(category: FeatureCategory<M>): StateFlow<M?> {
      return combineStateIn(coroutineScope, appSettings().modelOverrides, availableModelProviders) { featureOverrides, all ->
        val modelId = featureOverrides[category::class.simpleName]
        // A category override whose id matches no usable provider yields null rather than falling
        // back to the default.
        if (modelId == null) findDefaultModel(all) else findModel(modelId, all)
      }
    }

    override fun getModel(feature: Feature<M>): StateFlow<M?> {
      return combineStateIn(coroutineScope, appSettings().modelOverrides, availableModelProviders) { userOverrides, all ->
        val modelId = userOverrides[feature::class.simpleName]
        // A failed category override falls back to the default below. A failed explicit feature
        // override (the else branch) yields null.
        if (modelId == null) {
          val categoryOverride = userOverrides[feature.category::class.simpleName]
          if (categoryOverride != null) {
            val override = findModel(categoryOverride, all, feature)
            if (override != null) return@combineStateIn override
          }
          findDefaultModel(all, feature)
        } else {
          findModel(modelId, all, feature)
        }
      }
    }

    /**
     * Providers are scanned in list order. A provider with a matching id whose model instantiates
     * to null is skipped, and the next match is tried.
     */
    private fun findModel(modelId: ModelId, providers: List<P>, feature: Feature<M>? = null): M? {
      return providers.firstNotNullOfOrNull { provider ->
        if (modelId == getModelId(provider) && (feature == null || feature.canUseModel(modelId))) {
          getModel(provider)
        } else {
          null
        }
      }
    }

    private fun findDefaultModel(providers: List<P>, feature: Feature<M>? = null): M? {
      // try pick default using feature criteria first
      if (feature != null) {
        // The candidate from pickDefault is only used if it instantiates. Otherwise the scan below
        // runs.
        val idCandidate =
          feature.pickDefault(providers, this::getModelId)
        if (idCandidate != null) {
          val selectedModel = getModel(idCandidate)
          if (selectedModel != null) return selectedModel
        }
      }

      // if that doesn't work, or feature is not provided, pick first one that gets instantiated
      return providers.firstNotNullOfOrNull { provider ->
        if (feature == null) getModel(provider) else {
          // When a feature is given, providers without an id are skipped, since canUseModel cannot
          // be checked for them.
          getModelId(provider)?.let { modelId ->
            if (feature.canUseModel(modelId)) getModel(provider) else null
          }
        }
      }
    }
  }

  private class ChatModelFinder(
    coroutineScope: CoroutineScope,
    appSettings: () -> StudioBotAppSettings,
    chatModelProviders: () -> Iterable<ChatModelProvider>,
    private val chatModelFinder: (ModelId) -> Model?
  ) : ModelFinderImpl<Model, ModelInfo>(
    coroutineScope,
    appSettings,
    createAvailableModelProviders(coroutineScope, chatModelProviders)
  ) {
    companion object {
      private fun createAvailableModelProviders(coroutineScope: CoroutineScope, chatModelProviders: () -> Iterable<ChatModelProvider>): StateFlow<List<ModelInfo>> {
        // The provider list is read once, when this finder is built. Providers registered later
        // are not seen.
        val chatStates = chatModelProviders().map(ChatModelProvider::v1State)
        // Flattening keeps provider order, which decides the first-match picks in findModel and
        // findDefaultModel. With no providers, combine emits nothing, so the state stays at its
        // empty initial value.
        return combine(chatStates) { states -> states.toList() }
          .map { states -> states.flatMap { (it as? ChatModelProviderState.Available)?.configs.orEmpty().map { config -> config.getInfo() } } }
          .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
      }
    }

    override fun getModelInfo(p: ModelInfo): ModelInfo = p

    override fun getModelId(p: ModelInfo): ModelId = p.modelId

    override fun getModel(p: ModelInfo): Model? = chatModelFinder(p.modelId)
  }

  private class CompletionModelFinder(
    coroutineScope: CoroutineScope,
    appSettings: () -> StudioBotAppSettings,
    modelProvidersFetcher: () -> Iterable<ModelProvider>,
  ) : ModelFinderImpl<CompletionModel, ModelProvider>(
    coroutineScope,
    appSettings,
    createAvailableModelProviders(coroutineScope, modelProvidersFetcher)) {
    companion object {
      private fun createAvailableModelProviders(
        coroutineScope: CoroutineScope,
        modelProvidersFetcher: () -> Iterable<ModelProvider>): StateFlow<List<ModelProvider>> {
        // The onboarding states only trigger re-evaluation, and their values are discarded. Each
        // emission re-filters the same captured providers by whether completionModel is currently
        // non-null.
        val providers = modelProvidersFetcher()
        val states = providers.map { provider ->
          provider.onboarder.state
        }
        // Re-evaluate the providers whenever one of the onboarding states changes
        return combine(states) { it.toList() }
          .map { providers.filter { provider -> provider.completionModel != null } }
          .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())
      }
    }

    /**
     * A provider without a completion model has no info, so it is left out of availableModelInfos.
     */
    override fun getModelInfo(p: ModelProvider): ModelInfo? = p.completionModel?.getInfo()

    override fun getModelId(p: ModelProvider): ModelId? {
      return p.completionModel?.id
    }

    override fun getModel(p: ModelProvider): CompletionModel? = p.completionModel
  }
}
