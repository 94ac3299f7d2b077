/*
 * Offers a custom-transform intention in the editor when text is selected, and on invoke passes
 * the work to CustomTransformAction. isAvailable checks in order: an editor, its language, a
 * usable model provider, support for that language and for custom transformation, a selection,
 * Studio Bot availability and context permission, a writable file that is not excluded, and
 * finally at least two line breaks inside the selection. invoke builds an action event from the
 * editor and lets the action's own update decide whether it may run.
 */
package com.android.studio.ml.bot.action.transform

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.android.studio.ml.TransformService

@StabilityInferred(parameters = 1)
class CustomTransformCodeIntentionAction : IntentionAction {

  override fun getText() = SmlBundle.getMessage("action.sml.studiobot.custom.transform.intention.text")

  /**
   * The family name is the same as the display text.
   */
  override fun getFamilyName() = text

  override fun startInWriteAction() = false

  override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
    if (editor == null) {
      return false
    }

    val language = editor.getLanguage() ?: return false
    // When no provider is active, the first enabled extension is used; if none is enabled, the
    // intention is hidden.
    val modelProvider =
      ActiveModelProvider.getInstance().currentOrNull()
        ?: ModelProvider.EP_NAME.extensionList.firstOrNull { it.isEnabled() } ?: return false

    val transformService = modelProvider.transformService
    if (
      !transformService.supportsLanguage(language) ||
        !transformService.supportsFeature(TransformService.Feature.CUSTOM_TRANSFORMATION)
    ) {
      return false
    }

    if (!editor.selectionModel.hasSelection()) {
      return false
    }

    val studioBot = service<StudioBot>()

    if (!studioBot.isAvailable() || !studioBot.isContextAllowed(project)) {
      return false
    }

    val virtualFile = editor.virtualFile ?: return false

    if (!virtualFile.isWritable) {
      return false
    }

    if (studioBot.aiExcludeService(project).isFileExcluded(virtualFile)) {
      return false
    }

    val content = editor.document.immutableCharSequence
    val caret = editor.caretModel.currentCaret

    val from = caret.selectionStart
    // The end is clamped to the document length so the index loop below cannot read past the
    // content.
    val to = caret.selectionEnd.coerceAtMost(content.length)

    // Ignore trailing newlines of the selection
    val lastNewLine =
      (from until to).reversed().firstOrNull { index -> content[index] != '\n' } ?: return false
    val range = IntRange(from, lastNewLine)

    // Available only when the selection spans at least two line breaks
    return range
      .asSequence()
      .map(content::get)
      .filter { it == '\n' }
      .take(2)
      .count() == 2
  }

  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
    if (editor == null) return

    // A fresh action is created for each call, and its update runs first so the same enablement
    // rules apply as when it is triggered from a menu.
    val action = CustomTransformAction()
    val event = project.createEvent(editor)
    action.update(event)
    if (event.presentation.isEnabled) {
      action.actionPerformed(event)
    }
  }

  private fun Project.createEvent(editor: Editor): AnActionEvent {
    val dataContext =
      BotCommands.createDataContext(this, editor, editor as? FileEditor)

    // The event has no input event or presentation source and uses the UNKNOWN place; the
    // FileEditor slot is null unless the editor itself implements FileEditor.
    return AnActionEvent.createEvent(dataContext, null, ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
  }
}
