// Stands in for the Android plug-in's RenderAsyncActionExecutor: here only its RenderingTopic,
// the reason a render is requested.
package com.android.tools.rendering

interface RenderAsyncActionExecutor {
  enum class RenderingTopic {
    NOT_SPECIFIED,
    COMPOSE_PREVIEW,
    AI_GENERATED_PREVIEW,
  }
}
