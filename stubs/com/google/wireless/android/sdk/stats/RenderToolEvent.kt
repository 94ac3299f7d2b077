// Stands in for the IDE's usage-stats message com.google.wireless.android.sdk.stats.RenderToolEvent:
// the render error codes its callers report.
package com.google.wireless.android.sdk.stats

class RenderToolEvent private constructor() {
  enum class RenderError {
    UNKNOWN_RENDER_ERROR,
    ERROR_FILE_NOT_FOUND,
    ERROR_MODULE_NOT_FOUND,
    ERROR_COMPONENT_NOT_FOUND,
    ERROR_COMPILATION_FAILED,
    ERROR_RENDER_FAILED,
    ERROR_BLOCKED_BY_AI_EXCLUDE,
  }
}
