package com.google.aiplugin.agents.tools.execute

import kotlinx.serialization.Serializable

/** Whether an exit code means failure for the command that gave it, and what it means. */
@Serializable
data class ExitCodeInfo(val isError: Boolean, val description: String? = null)
