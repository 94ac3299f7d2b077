package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.intellij.openapi.project.Project

/** The project a Compose tree works in, for the composables that need one (the embedded diff). */
val LocalProject = staticCompositionLocalOf<Project?> { null }
