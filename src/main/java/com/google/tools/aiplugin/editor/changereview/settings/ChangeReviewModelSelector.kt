/*
 * Chooses the model for reviews.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf

/** The model change reviews and their fixes run on: the first model the configured providers offer. */
@Service(Service.Level.APP)
class ChangeReviewModelSelector {
  /**
   * A StateFlow with no stored value: each read of value asks the providers again and takes their
   * first model, or null when they offer none.
   */
  val model: StateFlow<ModelApi?> =
    object : StateFlow<ModelApi?> {
      override val value: ModelApi? get() = ModelApiProvider.getModels().firstOrNull()
      // Holds the one current value.
      override val replayCache get() = listOf(value)

      override suspend fun collect(collector: FlowCollector<ModelApi?>): Nothing {
        // Uses the provider extensions registered when collection starts; providers added later
        // are not watched.
        val states = ModelApiProvider.EP_NAME.extensionList.map { it.state }
        (if (states.isEmpty()) flowOf(value) else combine(states) { value }).distinctUntilChanged().collect(collector)
        // collect must return Nothing, so once the inner flow ends the collector stays suspended
        // until cancelled.
        awaitCancellation()
      }
    }

  companion object {
    /**
     * One per application.
     */
    fun getInstance(): ChangeReviewModelSelector = service()
  }
}
