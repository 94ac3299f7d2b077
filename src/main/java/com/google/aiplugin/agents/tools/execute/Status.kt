package com.google.aiplugin.agents.tools.execute

import kotlinx.serialization.Serializable

/** Where a shell command run is. */
@Serializable
enum class Status { Unknown, Waiting, Finished, Interrupted, Failed }
