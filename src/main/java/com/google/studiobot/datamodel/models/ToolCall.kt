package com.google.studiobot.datamodel.models

import kotlinx.serialization.Serializable

/** A call of tool [name] requested by the model; [args] is a JSON object. */
@Serializable
data class ToolCall(val id: String, val name: String, val args: String)
