package com.android.studio.ml.bot.ui.compose.components

import com.intellij.openapi.project.Project

/** Gives composables and controllers the project they work in. */
fun interface ProjectProvider {
  val project: Project
    get() = provide()

  fun provide(): Project
}
