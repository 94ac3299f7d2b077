/*
 * Builds a self-contained HTML page from an agent trajectory: a styled head titled with the
 * project name, then one block per entry from getTrajectoryEntries with its role, an optional icon
 * and its text in a pre. The project name, roles and texts all pass through escape.
 */
package com.android.studio.ml.bot.commands

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.getTrajectoryEntries
import com.intellij.openapi.project.Project

private val ICONS = mapOf("User" to "&#128100;", "Agent" to "&#129302;", "Tool" to "&#128295;", "Thought" to "&#128173;")

/** The last [lastCount] turns of [trajectory] as an HTML page; [skipIcons] leaves out the speakers' icons. */
fun getTrajectoryAsHtml(project: Project, trajectory: Trajectory, lastCount: Int, skipIcons: Boolean, internalMode: Boolean): String =
  buildString {
    append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${escape(project.name)}: agent conversation</title>\n")
    append("<style>body{font-family:sans-serif;max-width:60em;margin:auto}.entry{margin:1em 0}.role{font-weight:bold}pre{white-space:pre-wrap;background:#f4f4f4;padding:.5em}</style>\n")
    append("</head><body>\n")
    for (entry in getTrajectoryEntries(trajectory, lastCount, internalMode)) {
      append("<div class=\"entry\"><div class=\"role\">")
      if (!skipIcons) ICONS[entry.role]?.let { append(it).append(' ') }
      append(escape(entry.role)).append("</div><pre>").append(escape(entry.text)).append("</pre></div>\n")
    }
    append("</body></html>\n")
  }

/**
 * & is replaced first; replaced later, it would also hit the entities made for <, > and quotes,
 * turning < into &amp;lt;.
 */
private fun escape(text: String): String =
  text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
