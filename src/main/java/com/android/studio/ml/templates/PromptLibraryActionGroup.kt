package com.android.studio.ml.templates

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** The editor's "Prompt Library" menu: one [PromptLibraryAction] for each saved prompt of the project. */
class PromptLibraryActionGroup : ActionGroup() {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val project = e?.project ?: return EMPTY_ARRAY
    return PromptTemplatesManager.getInstance(project).savedPrompts().map { PromptLibraryAction(it) }.toTypedArray()
  }
}
