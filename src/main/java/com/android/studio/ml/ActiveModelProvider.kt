package com.android.studio.ml

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The [ModelProvider] in use now: the first enabled one that is ready, else none. */
class ActiveModelProvider {
  private val current = MutableStateFlow<ModelProvider?>(null)

  val modelProvider: StateFlow<ModelProvider?>
    get() {
      current.value = find()
      return current
    }

  fun currentOrNull(): ModelProvider? = find()

  private fun find(): ModelProvider? =
    ModelProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled() && it.getState() == ModelProvider.State.Ready }

  companion object {
    private val instance = ActiveModelProvider()

    @JvmStatic fun getInstance(): ActiveModelProvider = instance
  }
}
