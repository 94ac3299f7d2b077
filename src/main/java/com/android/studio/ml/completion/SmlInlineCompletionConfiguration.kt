package com.android.studio.ml.completion

import com.android.studio.ml.ModelProvider

/** Whether the IDE offers the assistant's inline code completion. */
object SmlInlineCompletionConfiguration {
  /** True while an enabled model provider has a completion model. */
  @JvmStatic
  fun shouldShowCompletion(): Boolean =
    ModelProvider.EP_NAME.extensionList.any { it.isEnabled() && it.completionModel != null }
}
