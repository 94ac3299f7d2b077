// Stands in for the Android plug-in's ComposeRenderErrorContributor: picks the Compose-specific
// problems out of a render log (errors whose stack trace passes through androidx.compose) and
// hints at their fix.
package com.android.tools.idea.rendering.errors

import com.android.tools.idea.rendering.errors.ui.RenderErrorModel
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderLogger

object ComposeRenderErrorContributor {
  private fun isComposeError(t: Throwable): Boolean =
    generateSequence(t) { it.cause }.any { e -> e.stackTrace.any { it.className.startsWith("androidx.compose.") } }

  @JvmStatic
  fun reportComposeErrors(logger: RenderLogger): List<RenderErrorModel.Issue> =
    logger.messages
      .filter { it.severity == ProblemSeverity.ERROR && it.throwable != null && isComposeError(it.throwable) }
      .map { RenderErrorModel.Issue(it.throwable!!.javaClass.simpleName, it.html, it.throwable) }

  /** A hint for a known Compose failure, or null. */
  @JvmStatic
  fun getHint(throwable: Throwable): String? =
    when {
      generateSequence(throwable) { it.cause }.any { it is ClassNotFoundException || it is NoClassDefFoundError } ->
        "A class the preview needs is missing; build the project and try again."
      generateSequence(throwable) { it.cause }.any { it.message?.contains("CompositionLocal") == true } ->
        "A CompositionLocal the preview reads is not provided; provide it in the preview."
      else -> null
    }
}
