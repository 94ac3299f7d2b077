/*
 * Keeps the assistant's model settings in IDE-persisted state and mirrors each value in a
 * MutableStateFlow that listeners can observe. Each setter updates its flow and the persisted
 * State together. loadState rebuilds every flow from newly loaded state. The nested BaseState
 * classes turn ModelId and ModelSet into string-based forms and back, dropping entries that no
 * longer parse.
 */
package com.google.studiobot.controller.settings

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.models.ModelSet
import com.google.studiobot.agentsdk.models.ModelSetId
import com.google.studiobot.agentsdk.models.ModelSlot
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

@com.intellij.openapi.components.State(name = "StudioBotSettingsV2", storages = [Storage("studiobot-v2.xml")])
class StudioBotSettingsImpl(
  private val coroutineScope: CoroutineScope
) : SimplePersistentStateComponent<StudioBotSettingsImpl.State>(State()), StudioBotSettings {

  // Initialized from the persisted state; loadState refreshes them when new state is loaded.
  override val agentModelId = MutableStateFlow<ModelId?>(state.agentModelId?.deserialize())
  override val currentModelSetId = MutableStateFlow<ModelSetId?>(state.currentModelSetId?.let { ModelSetId.parseOrNull(it) })
  /**
   * Stored sets whose deserialize returns null are skipped, so this list can be shorter than the
   * persisted one.
   */
  override val modelSets =MutableStateFlow<PersistentList<ModelSet>>(state.modelSets.mapNotNull { it.deserialize() }.toPersistentList())

  override val providersWithNewModels = MutableStateFlow<PersistentSet<String>>(
    state.newModelsAvailableProviders.toPersistentSet()
  )


  override fun setAgentModelId(modelId: ModelId) {
    agentModelId.value = modelId
    state.agentModelId = ModelIdState.serialize(modelId)
  }

  override fun setCurrentModelSetId(id: ModelSetId) {
    currentModelSetId.value = id
    state.currentModelSetId = id.toString()
  }

  override fun updateModelSets(modelSets: Collection<ModelSet>) {
    this.modelSets.value = modelSets.toPersistentList()

    // Persistent data is used as the source of truth, we need to clear it and replace it.
    state.modelSets.clear()
    // Each set is re-serialized in the collection's iteration order, so the flow and the persisted
    // list stay in the same order.
    modelSets.forEach{
      state.modelSets.add(ModelSetState.serialize(it))
    }
  }

  override fun setNewModelsAvailable(providerName: String, available: Boolean) {
    if (available) {
      // The persisted value is a list, not a set, so this check keeps a provider from being added
      // twice.
      if (!state.newModelsAvailableProviders.contains(providerName)) {
        state.newModelsAvailableProviders.add(providerName)
      }
    }
    else {
      state.newModelsAvailableProviders.remove(providerName)
    }

    // Update StateFlow to inform listeners of the change
    providersWithNewModels.value = state.newModelsAvailableProviders.toPersistentSet()
  }

  /**
   * Inside this method, state means the parameter, not the component property; the flows are
   * rebuilt from it after super.loadState has taken it in.
   */
  override fun loadState(state: State) {
    super.loadState(state)
    agentModelId.value = state.agentModelId?.deserialize()
    currentModelSetId.value = state.currentModelSetId?.let { ModelSetId.parseOrNull(it) }
    modelSets.value = state.modelSets.mapNotNull { it.deserialize() }.toPersistentList()
    providersWithNewModels.value = state.newModelsAvailableProviders.toPersistentSet()
  }

  /**
   * Fields hold only strings and nested BaseState values so the platform can write them to XML;
   * ModelSetId is kept as its string form.
   */
  class State : BaseState() {
    var agentModelId by property<ModelIdState?>()

    var currentModelSetId by string()
    var modelSets by list<ModelSetState>()
    var newModelsAvailableProviders by list<String>()
  }

  class ModelIdState : BaseState() {
    var providerClass by string()
    var providerName by string()
    var id by string()

    /**
     * With no providerClass the result is null. With providerClass "X" and a null id, the result
     * is ModelId.Default("X"). Otherwise it is Custom, and providerName may still be null.
     */
    fun deserialize(): ModelId? {
      return providerClass
        ?.let {
          if (id == null) {
            ModelId.Default(it)
          }
          else {
            ModelId.Custom(it, providerName, id!!)
          }
        }
    }

    companion object {
      /**
       * A Default id stores only providerClass and leaves providerName and id null, which is how
       * deserialize recognizes it again.
       */
      fun serialize(modelId: ModelId): ModelIdState = ModelIdState().also { modelIdState ->
        modelIdState.providerClass = modelId.providerClass
        modelIdState.providerName = when (modelId) {
          is ModelId.Custom -> modelId.providerName
          is ModelId.Default -> null
        }
        modelIdState.id = when (modelId) {
          is ModelId.Custom -> modelId.id
          is ModelId.Default -> null
        }
      }
    }
  }

  class ModelSetState : BaseState() {
    var name by string()
    var id by string()
    var models by map<String, ModelIdState>()

    /**
     * A null or unparsable id drops the whole set. Slots that ModelSlot.find does not recognize,
     * and models that fail to deserialize, are dropped one by one.
     */
    fun deserialize(): ModelSet? = id?.let(ModelSetId::parseOrNull)?.let {
      ModelSet(
        name = name,
        id = it,
        models = models
          .mapNotNull { (slotName, modelId) -> ModelSlot.find(slotName)?.let { it to modelId.deserialize() } }
          .mapNotNull { (slot, modelId) -> modelId?.let { slot to it } }
          .toMap()
      )
    }

    companion object {
      fun serialize(modelSet: ModelSet): ModelSetState = ModelSetState().also { modelSetState ->
        modelSetState.name = modelSet.name
        modelSetState.id = modelSet.id.toString()
        // Slot keys are written with toString and read back through ModelSlot.find, so a slot
        // survives a round trip only if find accepts that string.
        modelSet.models.forEach { (slotName, modelId) ->
          modelSetState.models[slotName.toString()] = ModelIdState.serialize(modelId)
        }
      }
    }
  }
}
