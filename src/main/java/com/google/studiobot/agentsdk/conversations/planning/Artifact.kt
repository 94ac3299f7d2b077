package com.google.studiobot.agentsdk.conversations.planning

/** A file the agent writes for the user to review, e.g. in planning mode. */
enum class Artifact(val fileName: String) {
  IMPLEMENTATION_PLAN("implementation_plan.md");

  /** The name the chat shows for the artifact: its file name in words ("Implementation Plan"). */
  val title: String
    get() = convertArtifactToTitle(fileName)
}

/** A file name in words: "implementation_plan.md" gives "Implementation Plan". */
fun convertArtifactToTitle(fileName: String): String =
  fileName.substringBeforeLast('.').split('_', '-', ' ').filter { it.isNotEmpty() }
    .joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
