package com.android.studio.ml.designer.compose.preview.agents.analytics

import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.diagnostic.Logger

/** Reports each run of the render tool (usage data is sent nowhere here: it is logged). */
object ComposeRendererUsageTracker {
  private val LOG = Logger.getInstance(ComposeRendererUsageTracker::class.java)

  fun logEvent(
    isComposeRendererToolSuccessful: Boolean,
    renderError: RenderToolEvent.RenderError? = null,
    isCurrentPanelComposePanel: Boolean,
    compilationTimeMs: Long,
    renderTimeMs: Long,
  ) {
    LOG.info(
      "render tool: success=$isComposeRendererToolSuccessful error=$renderError composePanel=$isCurrentPanelComposePanel " +
        "compile=${compilationTimeMs}ms render=${renderTimeMs}ms"
    )
  }
}
