package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/** The arguments of a read_url call: the web page to read. */
@Serializable
data class ReadUrlArgs(@ToolArgument(description = "The URL of the web page to read.") val url: String)
