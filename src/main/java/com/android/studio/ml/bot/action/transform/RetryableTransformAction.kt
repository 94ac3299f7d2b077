package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.FileContext
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.psi.PsiElement
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The notification group of transform messages. */
internal const val TRANSFORM_NOTIFICATION_GROUP = "Gemini"

/**
 * An editor action that asks the active provider's [TransformService] for a transform and shows
 * the result as a diff to accept or reject; an empty or failed result is told in a notification
 * with Retry.
 */
abstract class RetryableTransformAction(
  private val dispatcher: CoroutineDispatcher,
  private val botDiffLauncher: BotDiffLauncher,
) : DumbAwareAction() {
  private val logger = Logger.getInstance(RetryableTransformAction::class.java)

  /** The transform features the active provider must have for this action to show. */
  abstract fun getRequiredFeatures(): Set<TransformService.Feature>

  /** The action's text for this event; the template text when null. */
  open fun getText(e: AnActionEvent): String? = templateText

  /** A check of the subclass, after the common ones. */
  open fun additionalVisibilityCheck(e: AnActionEvent): Boolean = true

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isVisible(e)
    if (e.presentation.isVisible) getText(e)?.let { e.presentation.text = it }
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    val editor = getEditor(e) ?: return false
    if (!StudioBot.getInstance().isAvailable()) {
      return StudioBotFlags.getInstance().isAdvertiserEnabled() && additionalVisibilityCheck(e)
    }
    val transformService = ActiveModelProvider.getInstance().currentOrNull()?.transformService ?: return false
    if (!getRequiredFeatures().all { transformService.supportsFeature(it) }) return false
    val language = editor.getLanguage() ?: return false
    if (!transformService.supportsLanguage(language)) return false
    val file = editor.virtualFile ?: return false
    if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)) return false
    return additionalVisibilityCheck(e)
  }

  protected fun getEditor(e: AnActionEvent): Editor? = e.getData(CommonDataKeys.EDITOR)

  /**
   * Runs [request] through the active provider's transform service in the background and shows
   * the result as a diff.
   */
  protected fun doTransformAndShowResults(e: AnActionEvent, editor: Editor, request: TransformRequest, project: Project) {
    val title = e.presentation.text ?: templateText ?: ""
    val transformService = ActiveModelProvider.getInstance().currentOrNull()?.transformService ?: return
    val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineName("Transform"))
    scope.launch { runTransform(project, title, transformService, request, scope) }
  }

  private suspend fun runTransform(
    project: Project,
    title: String,
    transformService: TransformService,
    request: TransformRequest,
    scope: CoroutineScope,
  ) {
    val retry = { scope.launch { runTransform(project, title, transformService, request, scope) }; Unit }
    val result =
      withBackgroundProgress(project, SmlBundle.message("sml.studiobot.ask.transform.progress.message"), true) {
        transformService.transform(request, project)
      }
    result.fold(
      onSuccess = { transformResult ->
        if (transformResult.modifiedFiles.isEmpty()) {
          notifyTransformInfo(project, title, "sml.studiobot.transform.empty", retry)
        } else {
          withContext(Dispatchers.EDT) { botDiffLauncher.showTransformSession(project, transformResult) }
        }
      },
      onFailure = { t ->
        logger.warn("The transform failed", t)
        notifyTransformError(project, title, "sml.studiobot.transform.error", t, retry)
      },
    )
  }

  /** The editor's file with its carets and selections. */
  protected fun fileContext(editor: EditorEx): FileContext =
    FileContext(
      file = editor.virtualFile!!,
      language = editor.getLanguage()!!,
      selectedRanges =
        editor.caretModel.allCarets.map { caret ->
          FileContext.CaretInfo(
            caret.offset,
            if (caret.hasSelection()) TextRange(caret.selectionStart, caret.selectionEnd) else null,
          )
        },
      editor = editor,
      null,
    )

  /** The editor's file, with [element]'s whole text as the selection. */
  protected fun fileContextWithExpandedSelection(editor: EditorEx, element: PsiElement): FileContext =
    runReadAction {
      FileContext(
        file = editor.virtualFile!!,
        language = editor.getLanguage()!!,
        selectedRanges = listOf(FileContext.CaretInfo(editor.caretModel.offset, element.textRange)),
        editor = editor,
        element.containingFile?.text,
      )
    }
}

/** Tells in a notification that a transform gave nothing, with Retry. */
fun notifyTransformInfo(project: Project, title: String, key: String, retryAction: () -> Unit) =
  notifyTransform(project, title, SmlBundle.message(key), NotificationType.INFORMATION, retryAction)

/** Tells in a notification that a transform failed and why, with Retry. */
fun notifyTransformError(project: Project, title: String, key: String, exception: Throwable, retryAction: () -> Unit) =
  notifyTransform(
    project,
    title,
    SmlBundle.message(key) + (exception.message?.let { " $it" } ?: ""),
    NotificationType.ERROR,
    retryAction,
  )

private fun notifyTransform(project: Project, title: String, text: String, type: NotificationType, retryAction: () -> Unit) {
  Notification(TRANSFORM_NOTIFICATION_GROUP, title, text, type)
    .addAction(
      NotificationAction.create("Retry") { _, notification ->
        notification.expire()
        retryAction()
      }
    )
    .notify(project)
}
