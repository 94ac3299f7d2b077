/*
 * Wraps another model so that its requests follow the shared quota state kept in
 * AiCodeQuotaService.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A model whose requests keep to the user's quota: none is sent while it is used up. */
class ModelQuotaTracker(private val delegate: Model, private val quotaService: () -> AiCodeQuotaService) : Model {
  override fun config(): ModelConfig = delegate.config()

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    val quota = quotaService()
    // Throws before the delegate is called while a reported quota limit has not yet reset.
    quota.checkQuota()
    try {
      delegate.generateContent(prompt, config).collect { emit(it) }
      // Runs only after the whole answer was collected, and clears any limit.
      quota.reportSuccess()
    } catch (e: StatusRuntimeException) {
      // Only quota refusals record a reset time, taken from the server's retry delay. Every error
      // is rethrown.
      if (e.status == Status.RESOURCE_EXHAUSTED) quota.reportQuotaExceeded(e.retryDelay)
      throw e
    }
  }
}
