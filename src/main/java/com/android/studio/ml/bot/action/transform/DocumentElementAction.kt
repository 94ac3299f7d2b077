/*
 * Decides whether to offer, and then runs, a request asking Studio Bot to add or revise a Javadoc
 * or KDoc comment on the documentable element nearest the editor selection. eventParameters
 * collects the editor, PSI file and mime type from the event, and selectedPsiElement picks the
 * element that ElementDocumentationInserter accepts. getText turns that element into a menu label,
 * and the action is visible only when a label exists. actionPerformed may advertise sign-in, skips
 * AI-excluded files, locates the element in a fresh copy of the file, and then either stages a
 * chat prompt or hands a DocumentElement request to the retryable transform base.
 */
package com.android.studio.ml.bot.action.transform

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.action.CodeSelectionExtractor
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.bot.psi.ElementTypeNameProvider
import com.android.studio.ml.util.truncate
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.android.tools.idea.studiobot.mimetype.fromLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.createSmartPointer
import com.intellij.util.concurrency.annotations.RequiresReadLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Both constructor arguments are passed unchanged to RetryableTransformAction; the defaults use
 * Dispatchers.IO and the shared BotDiffLauncher.INSTANCE.
 */
class DocumentElementAction
constructor(
  dispatcher: CoroutineDispatcher = Dispatchers.IO,
  botDiffLauncher: BotDiffLauncher = BotDiffLauncher.INSTANCE,
) : RetryableTransformAction(dispatcher, botDiffLauncher) {

  override fun getRequiredFeatures(): Set<TransformService.Feature> =
    setOf(TransformService.Feature.DOCUMENT_ELEMENT)

  // Yields null when any event parameter is missing or no documentable element is found, otherwise
  // the label built by getDisplayQuery; additionalVisibilityCheck depends on this null result.
  override fun getText(e: AnActionEvent): String? {
    val params = e.eventParameters() ?: return null

    val (editor, psiFile, mimeType) = params
    val selectedElement = selectedPsiElement(psiFile, editor.selectionModel, mimeType) ?: return null
    return getDisplayQuery(selectedElement)
  }

  override fun additionalVisibilityCheck(e: AnActionEvent): Boolean {
    // Visible only when there is a documentable element at the selection.
    return getText(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // With the bot unavailable, the action never transforms; it either returns silently or, when
    // the advertiser flag is on, shows the sign-in dialog.
    if (!StudioBot.getInstance().isAvailable()) {
      if (!StudioBotFlags.getInstance().isAdvertiserEnabled()) {
        return
      }

      GeminiAdvertiser.advertiseAndSignIn(
        project,
        GeminiFeature.DOCUMENT_FUNCTION,
        GeminiAdvertiser.DialogInfo(
          SmlBundle.getMessage("sml.studiobot.advertiser.description.documentFunction")
        ),
      )

      return
    }

    val params = e.eventParameters() ?: return

    val (editor, unmodifiedPsiFile, mimeType) = params

    // Return early if the file is excluded from AI
    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
    // Exclusion is checked on the original file's virtual file, before any copy is made.
    if (aiExcludeService.isFileExcluded(unmodifiedPsiFile.virtualFile)) {
      return
    }

    // Work on a copy built from the unmodifiedPsiFile's content rather than the Editor's PsiFile.
    val newPsiFile =
      PsiFileFactory.getInstance(project)
        .createFileFromText(unmodifiedPsiFile.language, unmodifiedPsiFile.text)

    // The editor's selection offsets are applied to the copy, which holds the same text as
    // unmodifiedPsiFile, so they point at the same code; if nothing documentable is found the
    // action does nothing.
    val selectedPsiElement = selectedPsiElement(newPsiFile, editor.selectionModel, mimeType) ?: return

    // Without context permission, stage the prompt in the chat instead of transforming in place.
    if (!StudioBot.getInstance().isContextAllowed(project)) {
      // getPrompt returns null for an element without a PsiNamedElement name, so the generic
      // preamble is chosen by mime type, Kotlin getting the KDoc wording and every other type the
      // JavaDoc one.
      val prompt =
        getPrompt(selectedPsiElement)
          ?: if (mimeType == MimeType.KOTLIN) DOCUMENT_KOTLIN_CODE_PREAMBLE else DOCUMENT_JAVA_CODE_PREAMBLE
      // The prompt is followed by the element's source inside a fenced code block, for example the
      // preamble, then three backticks, the function text and closing backticks.
      val query = "${prompt}\n```\n${selectedPsiElement.text ?: ""}\n```"

      ApplicationManager.getApplication()
        .service<StudioBot>()
        .chat(project)
        .stageChatQuery(query, ChatBotEvent.EntryPoint.DOCUMENT)

      return
    }

    // The smart pointer refers to the element in the copied file, not the editor's file; the cast
    // holds because eventParameters only yields EditorImpl editors.
    doTransformAndShowResults(
      e = e,
      editor = editor,
      request =
        TransformRequest.DocumentElement(
          selectedPsiElement.createSmartPointer(),
          // Currently only allow sending the current file
          listOf(
            fileContextWithExpandedSelection(editor as EditorEx, selectedPsiElement)
          ),
        ),
      project = project,
    )
  }

  // Groups the three values that getText and actionPerformed destructure together.
  private data class EventParameters(
    val editor: EditorImpl,
    val psiFile: PsiFile,
    val mimeType: MimeType,
  )

  // Returns null if the project, virtual file, an EditorImpl editor, its PSI file or a MimeType
  // for the file's language is missing.
  private fun AnActionEvent.eventParameters(): EventParameters? {
    val project = project ?: return null
    val virtualFile = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
    val editor = getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return null
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return null
    val mimeType = MimeType.fromLanguage(psiFile.language) ?: return null

    return EventParameters(editor, psiFile, mimeType)
  }

  private fun selectedPsiElement(
    psiFile: PsiFile,
    selectionModel: SelectionModel,
    mimeType: MimeType,
  ): PsiElement? {
    // Without an inserter for the mime type there is nothing to document, so no element is
    // returned; otherwise the closest element in the selection is accepted only if isDocumentable
    // says so.
    val elementDocInserter = ElementDocumentationInserter.getInstance(mimeType) ?: return null
    val replacementExtractor = CodeSelectionExtractor.getInstance(mimeType)
    return replacementExtractor.closestPsiElementInSelection(
      psiFile,
      selectionModel,
      { elementDocInserter.isDocumentable(it) },
    )
  }

  companion object {
    const val DOCUMENT_JAVA_CODE_PREAMBLE = "Add or improve JavaDoc comment:"
    const val DOCUMENT_KOTLIN_CODE_PREAMBLE = "Add or improve KDoc comment:"

    /**
     * The name is the element's declared name, or its full text when it has none, shortened by
     * truncate(30); each space-separated word of the type name gets a titlecased first letter, so
     * "extension function" becomes "Extension Function".
     */
    @RequiresReadLock
    fun getDisplayQuery(element: PsiElement?): String? {
      if (element == null) {
        return null
      }
      val mimeType = MimeType.fromLanguage(element.language) ?: return null

      val elementTypeNameProvider = ElementTypeNameProvider.getInstance(mimeType)

      val typeName = elementTypeNameProvider.getElementTypeName(element)
      val name =
        if (element is PsiNamedElement) {
          element.name ?: element.text
        } else {
          element.text
        }

      val truncatedName = name.truncate(30)

      val elementTypeName =
        typeName.split(' ').joinToString(" ") {
          it.replaceFirstChar(Char::titlecaseChar)
        }
      return SmlBundle.message("sml.studiobot.document.parameterized_text", elementTypeName, truncatedName)
    }

    @RequiresReadLock
    internal fun getPrompt(element: PsiElement?): String? {
      if (element == null) {
        return null
      }
      val mimeType = MimeType.fromLanguage(element.language) ?: return null

      val kdocString = if (mimeType == MimeType.KOTLIN) "KDoc" else "Javadoc"

      val elementDocInserter = ElementDocumentationInserter.getInstance(mimeType) ?: return null

      val elementTypeNameProvider = ElementTypeNameProvider.getInstance(mimeType)

      val typeName = elementTypeNameProvider.getElementTypeName(element)
      val name = (element as? PsiNamedElement)?.name ?: return null
      val hasDocumentation = elementDocInserter.getDocComment(element) != null
      val prompt =
        if (hasDocumentation) {
          "Edit documentation for the $typeName named \"$name\", only output the $kdocString comment itself."
        } else {
          "Add documentation to the $typeName named \"$name\", only output the $kdocString comment itself."
        }

      return prompt
    }
  }
}
