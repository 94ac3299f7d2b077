// Stands in for the Android plug-in's com.android.tools.adtui.compose.defaultMarkdownProcessors:
// the Markdown processor extensions the IDE's Compose Markdown uses by default. The stand-in Jewel
// Markdown parser handles the Markdown its callers render itself, so no extensions are added.
package com.android.tools.adtui.compose

import org.jetbrains.jewel.markdown.extensions.MarkdownProcessorExtension

val defaultMarkdownProcessors: List<MarkdownProcessorExtension> = emptyList()
