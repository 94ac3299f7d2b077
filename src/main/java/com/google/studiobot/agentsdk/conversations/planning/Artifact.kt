package com.google.studiobot.agentsdk.conversations.planning

/** A file the agent writes for the user to review, e.g. in planning mode. */
enum class Artifact(val fileName: String) {
  IMPLEMENTATION_PLAN("implementation_plan.md"),
}
