// Stands in for the Android plug-in's preview rendering entry (createRenderResultFuture): sets up
// the configuration of a layout file and renders it. The stand-in IDE has no Android layout
// library, so the result is a failed render that says so (no image, no views).
package com.android.tools.idea.preview.rendering

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.rendering.ImageHolder
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderContext
import com.android.tools.rendering.RenderLogger
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.Result
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CompletableFuture
import org.jetbrains.android.facet.AndroidFacet

fun createRenderResultFuture(
  facet: AndroidFacet,
  file: VirtualFile,
  privateClassLoader: Boolean = false,
  useLayoutScanner: Boolean = false,
  classesToPreload: Collection<String> = emptyList(),
  customViewInfoParser: ((Any) -> List<ViewInfo>)? = null,
  showDecorations: Boolean = false,
  configure: (Configuration) -> Unit = {},
  renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
): CompletableFuture<RenderResult?> =
  CompletableFuture.supplyAsync {
    val configuration = ConfigurationManager.getOrCreateInstance(facet.module).getConfiguration(file)
    configure(configuration)
    RenderResult(
      RenderLogger(),
      RenderContext(configuration),
      Result(Result.Status.ERROR_NOT_INFLATED, "No Android layout library is available to render ${file.name}", null),
      ImageHolder(null),
      emptyList(),
    )
  }
