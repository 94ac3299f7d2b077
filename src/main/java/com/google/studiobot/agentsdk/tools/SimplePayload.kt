package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** A payload of the call's arguments and the titles it shows while it runs and once it is done. */
@Serializable
data class SimplePayload<T>(
  override val args: T,
  override val icon: ToolIconEnum? = null,
  override val runningDisplayText: String = "",
  override val completedDisplayText: String = "",
) : ToolCallPayload<T>
