package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import java.io.File

/** Whether [path] is one of the agent's [Artifact] files (a plan the user reviews). */
fun isArtifact(path: String): Boolean = Artifact.entries.any { it.fileName == File(path).name }

/** The title of the [Artifact] at [path] ("Implementation Plan"), or null for other files. */
fun getArtifactTitleOrNull(path: String): String? = Artifact.entries.firstOrNull { it.fileName == File(path).name }?.title

/** A tool argument's name in words: "fileFilter" and "file_filter" give "File filter". */
fun String.toDisplayName(): String =
  replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").replace('_', ' ').lowercase().replaceFirstChar(Char::uppercase)
