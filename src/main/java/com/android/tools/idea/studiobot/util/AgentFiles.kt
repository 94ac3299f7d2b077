package com.android.tools.idea.studiobot.util

/** Names of the files that carry instructions for the agent, in order of preference. */
val AGENT_FILE_NAMES: List<String> = listOf("AGENTS.md")
