// Stands in for the Android plug-in's com.android.tools.idea.flags.StudioFlags: the feature flags
// its callers read. A flag's value comes from the system property `studio.flags.<id>`, else its
// default.
package com.android.tools.idea.flags

class Flag<T>(val id: String, private val defaultValue: T, private val parse: (String) -> T) {
  fun get(): T = System.getProperty("studio.flags.$id")?.let(parse) ?: defaultValue
}

private fun booleanFlag(id: String, default: Boolean) = Flag(id, default) { it.toBoolean() }

private fun stringFlag(id: String, default: String) = Flag(id, default) { it }

object StudioFlags {
  @JvmField val JOURNEYS_WITH_GEMINI_ANDROID_CLI_TOOLS = booleanFlag("journeys.with.gemini.android.cli.tools", false)
  @JvmField val JOURNEYS_WITH_GEMINI_EDITOR_DISABLE_XML_SPACE_PRESERVE =
    booleanFlag("journeys.with.gemini.editor.disable.xml.space.preserve", false)
  @JvmField val JOURNEYS_WITH_GEMINI_RUN_WITH_AGENT = booleanFlag("journeys.with.gemini.run.with.agent", true)
  @JvmField val COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI_AGENTIC = booleanFlag("compose.preview.transform.ui.with.ai.agentic", true)
  @JvmField val NPW_AI_STARTER_TEMPLATE = stringFlag("npw.ai.starter.template", "Empty Activity")
  @JvmField val NPA_MOCKUP_IMAGE_GENERATION_MODEL_NAME = stringFlag("npa.mockup.image.generation.model.name", "gemini-2.5-flash-image")
  @JvmField val NPA_ICON_IMAGE_GENERATION_MODEL_NAME = stringFlag("npa.icon.image.generation.model.name", "gemini-2.5-flash-image")
}
