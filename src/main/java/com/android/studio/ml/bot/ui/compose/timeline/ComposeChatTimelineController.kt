package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/** The chat (ask) timeline of a project. */
@Service(Service.Level.PROJECT)
class ComposeChatTimelineController(project: Project, scope: CoroutineScope) :
  ComposeTimelineControllerImpl(project, scope, ResponseMode.Chat)
