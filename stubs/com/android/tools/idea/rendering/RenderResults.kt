// Stands in for the Android plug-in's com.android.tools.idea.rendering helpers: whether a render
// succeeded, and RenderUtils.
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderResult

val RenderResult.isSuccess: Boolean
  get() = renderResult.isSuccess

object RenderUtils {
  /** Drops cached render state of [configurations]; the stand-in renders keep none. */
  @JvmStatic fun clearCache(configurations: Collection<Configuration>) {}
}
