/*
 * Persists the assistant's application-wide settings and mirrors each one in a StateFlow that UI
 * code observes. Each setter writes both the persisted State and its flow, so the two agree during
 * a session. loadState overwrites every flow from freshly loaded State, which the platform hands
 * over after the constructor has seeded the flows from the default State. Code completion is
 * different: when the next-prediction flag is on and a completion proxy exists, reads and writes
 * go to that proxy instead of local storage. Model overrides and model sets are stored as
 * BaseState records and turned back into ModelId and ModelSet values on load.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettingsImpl.State.ModelSetState.Companion.toState
import com.android.studio.ml.bot.features.Feature
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.completion.CompletionSettingsProxy
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@com.intellij.openapi.components.State(
  name = "StudioBotSettings",
  storages = [Storage("studiobot.xml")],
)
class StudioBotAppSettingsImpl(
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.instance,
) :
  SimplePersistentStateComponent<StudioBotAppSettingsImpl.State>(State()),
  StudioBotAppSettings {
  private val logger: Logger = Logger.getInstance(StudioBotAppSettingsImpl::class.java)

  /**
   * Backs isCodeCompletionEnabled only when the next-prediction path is off or no proxy or proxy
   * flow is available.
   */
  private val deprecatedIsCodeCompletionEnabled = MutableStateFlow(this.state.enableCodeCompletion)

  /**
   * Re-evaluated on every read, so a caller that keeps the returned flow won't follow a later flag
   * change.
   */
  override val isCodeCompletionEnabled: StateFlow<Boolean>
    get() {
      if (studioBotFlags.isNextPredictionEnabled()) {
        CompletionSettingsProxy.getInstance()?.isCodeCompletionEnabled()?.let {
          return it
        }
      }

      return deprecatedIsCodeCompletionEnabled
    }

  override fun setIsCodeCompletionEnabled(value: Boolean) {
    logger.info("enableCodeCompletion being set to $value")

    // With the flag on and a proxy present, only the proxy is updated; the stored flag and the
    // local flow keep their old values.
    if (studioBotFlags.isNextPredictionEnabled()) {
      val proxy = CompletionSettingsProxy.getInstance()
      if (proxy != null) {
        proxy.setIsCodeCompletionEnabled(value)
        return
      }
    }
    this.state.enableCodeCompletion = value
    deprecatedIsCodeCompletionEnabled.value = value
  }

  override val isPreviewAttachmentEnabled = MutableStateFlow(this.state.isPreviewAttachingEnabled)


  override fun setIsPreviewAttachmentEnabled(isEnable: Boolean) {
    logger.info("isPreviewAttachingEnabled being set to $isEnable")
    this.state.isPreviewAttachingEnabled = isEnable
    isPreviewAttachmentEnabled.value = isEnable
  }

  override val isTipsCardVisible = MutableStateFlow(this.state.isTipsCardVisible)


  override fun hideTipsCard() {
    logger.info("isTipsCardVisible being set to false")
    this.isTipsCardVisible.value = false
    this.state.isTipsCardVisible = false
  }

  /**
   * toMap gives the flow a separate copy, so later put calls on the stored map don't change a
   * value that observers already hold.
   */
  override val newModelsAvailableProviders =
    MutableStateFlow(this.state.newModelsAvailableProviders.toMap())


  override fun setNewModelsAvailable(providerName: String, value: Boolean) {
    this.state.newModelsAvailableProviders.put(providerName, value)
    this.newModelsAvailableProviders.value = this.state.newModelsAvailableProviders.toMap()
  }

  override val chatModelId = MutableStateFlow(this.state.chatModelId?.toModelId())


  override fun setChatModelId(modelId: ModelId) {
    logger.info("chatModelId set to $modelId")
    this.state.chatModelId = modelId.toModelIdState()
    this.chatModelId.value = modelId
  }

  override val contextSharingMode =
    MutableStateFlow(this.state.contextSharingModeV2 ?: ContextSharingMode.Unknown)


  /**
   * Reads the persisted value directly rather than the flow, falling back to Unknown when nothing
   * has been stored.
   */
  override val storedContextSharingMode: ContextSharingMode
    get() = this.state.contextSharingModeV2?: ContextSharingMode.Unknown

  override fun setContextSharingMode(contextSharingMode: ContextSharingMode) {
    logger.info("contextSharingMode being set to $contextSharingMode")
    this.state.contextSharingModeV2 = contextSharingMode
    this.contextSharingMode.value = contextSharingMode
  }

  // Versions below 3 count as not onboarded / terms not accepted.
  override val isOnboardingCompleted = MutableStateFlow(this.state.onboardedVersion >= 3)


  override fun setIsOnboardingCompleted(isCompleted: Boolean) {
    val value = if (isCompleted) 3 else 0
    logger.info("onboardedVersion being set to $value")
    this.isOnboardingCompleted.value = isCompleted
    this.state.onboardedVersion = value
  }

  /**
   * Same rule as onboarding: acceptedTermsVersion must be at least 3, and the setter writes 3 or
   * 0.
   */
  override val hasAcceptedCurrentTerms = MutableStateFlow(this.state.acceptedTermsVersion >= 3)


  override fun setHasAcceptedCurrentTerms(hasAccepted: Boolean) {
    val value = if (hasAccepted) 3 else 0
    logger.info("acceptedTermsVersion being set to $value")
    this.hasAcceptedCurrentTerms.value = hasAccepted
    this.state.acceptedTermsVersion = value
  }

  /**
   * Starts empty and is filled by loadState and the override methods, keyed by the simple class
   * name of a feature or category.
   */
  private val _modelOverrides: MutableStateFlow<PersistentMap<String, ModelId>> =
    MutableStateFlow(persistentMapOf())
  override val modelOverrides: StateFlow<PersistentMap<String, ModelId>> =
    _modelOverrides.asStateFlow()

  override fun loadState(state: State) {
    // Must run first: the reads below, including getQueryHistoryFromState, go through the state
    // that super.loadState has just installed.
    super.loadState(state)
    this.contextSharingMode.value =
      state.contextSharingModeV2?: ContextSharingMode.Unknown
    this._modelOverrides.update {
      // Entries whose stored id can't be converted back into a ModelId are dropped from the flow
      // but stay in the persisted map.
      state.modelOverrides.mapNotNull { it.key to (it.value.toModelId() ?: return@mapNotNull null) }.toMap().toPersistentMap()
    }
    this.isTipsCardVisible.value = state.isTipsCardVisible
    this.chatModelId.value = state.chatModelId?.toModelId()
    this.deprecatedIsCodeCompletionEnabled.value = state.enableCodeCompletion
    this.isOnboardingCompleted.value = state.onboardedVersion >= 3
    this.hasAcceptedCurrentTerms.value = state.acceptedTermsVersion >= 3
    this.isPreviewAttachmentEnabled.value = state.isPreviewAttachingEnabled
    this.newModelsAvailableProviders.value = state.newModelsAvailableProviders.toMap()
    this.queryHistory.value = this.getQueryHistoryFromState()
    this.activeModelSet.value = state.currentModelSet?.let { ModelSetId.parseOrNull(it) }
    this.modelSets.value = deserializeModelSets(state)
  }

  override val queryHistory = MutableStateFlow(this.getQueryHistoryFromState())


  override fun saveQueryInHistory(text: String, references: List<QueryBoxState.InlineReference>) {
    val queryHistoryEntry = QueryHistoryEntry(
      System.currentTimeMillis(),
      text,
      references
    )
    // Inserting at the front doesn't decide the order that observers see, because
    // getQueryHistoryFromState sorts again by timestamp.
    this.state.queryHistory.add(0, queryHistoryEntry)
    this.queryHistory.value = this.getQueryHistoryFromState()
  }

  override fun clearQueryHistory() {
    this.state.queryHistory.clear()
    this.queryHistory.value = this.getQueryHistoryFromState()
  }

  /**
   * Keeps valid entries, sorts them oldest first, and returns the 8 newest; with 10 valid entries,
   * the 2 oldest are left out. The stored list itself keeps every entry.
   */
  private fun getQueryHistoryFromState(): List<QueryHistoryEntry> {
    return this.state.queryHistory
      .filter { it.isValid() }
      .sortedBy { it.timestamp }
      .takeLast(8)
  }

  override fun overrideModel(feature: Feature<*>, modelId: ModelId) {
    // Classes without a simple name, such as anonymous ones, return here without any change.
    // Features and categories share one key space, so a feature and a category with the same class
    // name overwrite each other.
    val name = feature::class.simpleName ?: return
    this.state.modelOverrides.put(name, modelId.toModelIdState())
    this._modelOverrides.update { it.put(name, modelId) }
  }

  override fun overrideModel(category: FeatureCategory<*>, modelId: ModelId) {
    val name = category::class.simpleName ?: return
    this.state.modelOverrides.put(name, modelId.toModelIdState())
    this._modelOverrides.update { it.put(name, modelId) }
  }

  override fun unsetOverride(feature: Feature<*>) {
    val name = feature::class.simpleName ?: return
    this.state.modelOverrides.remove(name)
    this._modelOverrides.update { it.remove(name) }
  }

  override fun unsetOverride(category: FeatureCategory<*>) {
    val name = category::class.simpleName ?: return
    this.state.modelOverrides.remove(name)
    this._modelOverrides.update { it.remove(name) }
  }

  /**
   * Any exception thrown while parsing the stored id becomes null here; loadState parses the same
   * value without this wrapper.
   */
  override val activeModelSet = MutableStateFlow(
    runCatching { state.currentModelSet?.let { ModelSetId.parseOrNull(it) } }.getOrNull()
  )


  override fun setCurrentModelSet(modelSetId: ModelSetId) {
    activeModelSet.value = modelSetId
    state.currentModelSet = modelSetId.toString()
  }

  override val modelSets = MutableStateFlow(deserializeModelSets(this.state))


  /**
   * Replaces the whole collection both in the flow and in storage; sets that aren't passed in are
   * removed.
   */
  override fun updateModelSets(modelSets: Collection<ModelSet>) {
    this.modelSets.value = modelSets.toPersistentList()
    this.state.modelSets.clear()
    this.state.modelSets.addAll(modelSets.map { it.toState() })
  }

  private companion object {
    /**
     * Skips a set whose id is missing or fails to parse. Inside a set, it drops each model whose
     * slot key isn't found by ModelSlot.find or whose id doesn't convert, so a set can come back
     * with fewer models than were stored.
     */
    private fun deserializeModelSets(state: State): PersistentList<ModelSet> {
      return state.modelSets
        .mapNotNull {
          val id =
            ModelSetId.parseOrNull(it.id ?: return@mapNotNull null) ?: return@mapNotNull null
          val name = it.name
          val models = it.models.mapNotNull {
            val slot = ModelSlot.find(it.key) ?: return@mapNotNull null
            val modelId = it.value.toModelId() ?: return@mapNotNull null
            slot to modelId
          }.toMap()
          ModelSet(name, id, models)
        }
        .toPersistentList()
    }
  }

  /**
   * Each delegate records its default, and BaseState uses those defaults to decide what gets
   * written to studiobot.xml.
   */
  class State : BaseState() {
    var contextSharingModeV2 by enum<ContextSharingMode>()
    var enableCodeCompletion by property(true)
    var onboardedVersion by property(0)
    var acceptedTermsVersion by property(0)
    var queryHistory by list<QueryHistoryEntry>()
    var isPreviewAttachingEnabled by property(false)
    var geminiApiKey by string()
    var chatModelId: ModelIdState? by property()
    var isTipsCardVisible by property(true)
    var modelOverrides by map<String, ModelIdState>()
    var currentModelSet by string()
    var modelSets by list<ModelSetState>()

    var newModelsAvailableProviders by map<String, Boolean>()

    class ModelSetState : BaseState() {
      var name by string()
      var models by map<String, ModelIdState>()
      var id by string()

      companion object {
        fun ModelSet.toState(): ModelSetState {
          return ModelSetState().also { state ->
            state.name = name
            state.id = id.toString()
            this.models.forEach {
              // The slot's simple class name is the key that ModelSlot.find receives in
              // deserializeModelSets.
              state.models.put(it.key::class.simpleName!!, it.value.toModelIdState())
            }
          }
        }
      }
    }

    /**
     * Serializable form of a ModelId; the conversion functions to and from ModelId are defined
     * elsewhere.
     */
    class ModelIdState : BaseState() {
      var id by string()
      var providerName: String? by string()
      var groupName: String? by string()
      var isThirdParty by property(false)
    }
  }
}
