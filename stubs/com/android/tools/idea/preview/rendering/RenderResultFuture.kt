// Stands in for the Android plug-in's preview rendering entry (createRenderResultFuture): sets up
// the configuration of a layout file and renders it. The stand-in IDE has no Android layout
// library: a preview layout (a ComposeViewAdapter naming its composable) is drawn as a plain image,
// a solid colour taken from the composable's name with the name written on it, sized by the
// preview's widthDp/heightDp if it gives them; its one view carries the name as accessibility text.
// Other layouts are a failed render that says so.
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
import java.awt.Color
import java.awt.image.BufferedImage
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
    val xml = String(file.contentsToByteArray())
    fun attribute(name: String) = Regex("""tools:$name="([^"]*)"""").find(xml)?.groupValues?.get(1)
    val composable = attribute("composableName")
    if (composable == null) {
      return@supplyAsync RenderResult(
        RenderLogger(),
        RenderContext(configuration),
        Result(Result.Status.ERROR_NOT_INFLATED, "No Android layout library is available to render ${file.name}", null),
        ImageHolder(null),
        emptyList(),
      )
    }
    val name = composable.substringAfterLast('.')
    val width = attribute("widthDp")?.toIntOrNull() ?: 320
    val height = attribute("heightDp")?.toIntOrNull() ?: 200
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    graphics.color = Color(0xFF000000.toInt() or (composable.hashCode() and 0x7F7F7F) or 0x404040)
    graphics.fillRect(0, 0, width, height)
    graphics.color = Color.BLACK
    graphics.drawString(name, 8, 20)
    graphics.dispose()
    val view = ViewInfo("androidx.compose.ui.platform.ComposeView", null, 0, 0, width, height, accessibilityObject = name)
    val root = ViewInfo("androidx.compose.ui.tooling.ComposeViewAdapter", null, 0, 0, width, height, children = listOf(view))
    RenderResult(
      RenderLogger(),
      RenderContext(configuration),
      Result(Result.Status.SUCCESS, null, null),
      ImageHolder(image),
      customViewInfoParser?.invoke(root) ?: listOf(root),
    )
  }
