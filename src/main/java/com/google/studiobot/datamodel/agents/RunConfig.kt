package com.google.studiobot.datamodel.agents

/** Limits of one agent run. */
data class RunConfig(val maxIterations: Int = 50)
