package com.android.studio.ml.util

import com.android.tools.idea.studiobot.ActionItem
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

/** [action] as a button of a chat message: its [key], label, and running it in [project]. */
fun convertAnActionToActionItem(action: AnAction, key: String, project: Project): ActionItem =
  ActionItem(key, action.templatePresentation.text ?: key) {
    val dataContext = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext))
  }
