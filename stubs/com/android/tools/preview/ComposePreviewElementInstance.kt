// Stands in for the Android plug-in's com.android.tools.preview.ComposePreviewElementInstance and
// applyTo: one @Preview of a composable, as the layout the renderer inflates (a
// ComposeViewAdapter naming the composable) and the settings it applies to a configuration.
package com.android.tools.preview

import com.android.tools.configurations.Configuration

/** Builds the XML layout of a preview. */
class PreviewXmlBuilder(private val rootTag: String) {
  private val attributes = linkedMapOf<String, String>()

  fun toolsAttribute(name: String, value: String): PreviewXmlBuilder = apply { attributes["tools:$name"] = value }

  fun androidAttribute(name: String, value: String): PreviewXmlBuilder = apply { attributes["android:$name"] = value }

  fun buildString(): String =
    buildString {
      append("<").append(rootTag)
      append("\n    xmlns:tools=\"http://schemas.android.com/tools\"")
      append("\n    xmlns:android=\"http://schemas.android.com/apk/res/android\"")
      for ((name, value) in attributes) append("\n    ").append(name).append("=\"").append(value.replace("\"", "&quot;")).append('"')
      append(" />\n")
    }
}

open class ComposePreviewElementInstance<T>(
  val methodFqn: String,
  val previewElementDefinition: T?,
  val displayName: String = methodFqn.substringAfterLast('.'),
  val theme: String? = null,
  val deviceSpec: String? = null,
  /** The preview's size in dp (widthDp, heightDp), when its annotation gives it. */
  val widthDp: Int? = null,
  val heightDp: Int? = null,
) {
  fun toPreviewXml(): PreviewXmlBuilder =
    PreviewXmlBuilder("androidx.compose.ui.tooling.ComposeViewAdapter")
      .androidAttribute("layout_width", "wrap_content")
      .androidAttribute("layout_height", "wrap_content")
      .toolsAttribute("composableName", methodFqn)
      .apply { widthDp?.let { toolsAttribute("widthDp", it.toString()) } }
      .apply { heightDp?.let { toolsAttribute("heightDp", it.toString()) } }
}

/** Applies the preview's own settings (theme) to [configuration]. */
fun ComposePreviewElementInstance<*>.applyTo(configuration: Configuration) {
  theme?.let { configuration.theme = it }
}
