/*
 * Wraps the editor's current code selection in a fenced markdown query and hands it to the chat,
 * as a base for concrete editor actions. update hides the action outright when the API deprecation
 * policy is UNSUPPORTED; otherwise it delegates to isVisible and isEnabled, which fall back to the
 * advertiser flag when the bot is unavailable. actionPerformed extracts the selection with a
 * language-specific extractor and asks for consent unless context sharing is allowed or a stored
 * choice exists. It then either sends a structured prompt or only stages the display text.
 * Subclasses supply language support and the query prefix, and may add a preamble and gathered
 * context.
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.annotations.VisibleForTesting

/** Base class for editor actions that send the selected code to the chat. */
abstract class EditorChatAction : DumbAwareAction() {
  companion object {
    /**
     * Key in the application-wide PropertiesComponent that remembers the user's "don't ask again"
     * answer; this class only ever sets it to true.
     */
    private const val SEND_KEY = "StudioBot.ShareCode"
  }

  override fun update(e: AnActionEvent) {
    val presentationStatus =
      GeminiApiStatusProvider.getInstance().currentDeprecationPolicy.status
    // UNSUPPORTED hides and disables in one step, so no subclass visibility or enablement check
    // runs.
    if (presentationStatus == DeprecationPolicy.DeprecationStatus.UNSUPPORTED) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isVisible = isVisible(e)
    e.presentation.isEnabled = isEnabled(e)
  }

  /** Returns true if this action is enabled. */
  open fun isEnabled(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    // Enabled implies visible, so every visibility rule also gates enablement.
    if (!isVisible(e)) return false

    // With the bot unavailable, the action is enabled only as an advertisement, without checking
    // chat readiness.
    if (!StudioBot.getInstance().isAvailable()) return StudioBotFlags.getInstance().isAdvertiserEnabled()

    val chatState = StudioBot.getInstance().chat(project)
    // Needs both a chat that can take a query and an AI-exclude rule that permits the action for
    // this event.
    return chatState.isReadyToReceiveQuery() && GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  /**
   * Returns true if this action is visible.
   *
   * Returns false if there is no editor open or if the action is not available in the context of
   * the open editor.
   */
  open fun isVisible(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    if (!GeminiEditorActionGroup.isEditorActionGroupVisible(e)) return false

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
    val language = editor.getLanguage() ?: return false
    if (!isSupportedLanguage(project, language)) return false

    // The editor and language checks above still apply before the advertiser fallback is reached.
    if (!StudioBot.getInstance().isAvailable()) return StudioBotFlags.getInstance().isAdvertiserEnabled()

    return true
  }

  abstract fun isSupportedLanguage(project: Project, language: MimeType): Boolean

  /** A prompt to be displayed before the code sample. */
  abstract fun getQueryPrefix(project: Project, language: MimeType): String?

  open fun getPreamble(language: MimeType): String? = null

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val file = e.dataContext.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    // Language here is derived from the virtual file, while the visibility checks used the
    // editor's language.
    val language =
      MimeType.forVirtualFile(project, file)
        ?: return

    val codeSelectionExtractor = CodeSelectionExtractor.getInstance(language)
    val codeSelection =
      codeSelectionExtractor.getApplicableCodeFrom(editor) ?: return
    val studioBot = StudioBot.getInstance()
    val queryPrefix = getQueryPrefix(project, language) ?: ""
    val markdownLanguage = markdownLanguageName(language) ?: ""
    // Text shown in the chat. trim drops the raw string's leading newline and trailing
    // indentation, so prefix "Explain" with language "kotlin" yields
    // "Explain\n```kotlin\n<code>\n```". An empty prefix leaves the string starting at the fence.
    val userSelectionPrompt =
      """
${queryPrefix}
```$markdownLanguage
${codeSelection}
```
      """
        .trim()
    // ask for permission to send selection to cloud if needed
    if (!confirmSendCode(project)) return

    // If context sharing is enabled, actually send the query. Otherwise, just stage it in the
    // chat.
    if (studioBot.isContextAllowed(project)) {
      val preamble = getPreamble(language) ?: ""

      val surroundingElement = codeSelectionExtractor.extractSurroundingPsiElement(editor)
      // Gathered context is used only when the flag is on and a surrounding element exists; a null
      // result from getContext also falls back to empty context.
      val context = if (StudioBotFlags.getInstance().isEditorActionContextEnabled) {
        if (surroundingElement != null) {
          getContext(project, codeSelection, surroundingElement) ?: getEmptyContext()
        } else {
          getEmptyContext()
        }
      } else {
        getEmptyContext()
      }

      // Splits the gathered context into its text and the files it came from, which are passed to
      // text(...) below.
      val (context2, filesUsedContext) = context
      val promptBuilder = PromptBuilderImpl(project)
      promptBuilder.systemMessage { text(preamble, emptyList()) }
      promptBuilder.userMessage {
        // Empty context adds no chunk, so the user message then holds only the prefix and the
        // code.
        if (context2.isNotEmpty()) {
          text(context2, filesUsedContext)
        }
        text(queryPrefix, emptyList())
        code(codeSelection, language, listOf(file))
      }
      val prompt = promptBuilder.build()
      // True if any chunk records source files, or any context message carries a file the user
      // attached.
      val usedFilesAsContext =
        prompt.messages.any { message ->
          message.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
            (message is Prompt.ContextMessage && message.files.any { it.attachedByUser })
        }
      // Throws IllegalStateException when the prompt uses files as context but the project's
      // context-sharing setting is off.
      check(
        !usedFilesAsContext || ContextSharingSettingsProvider.isContextSharingAllowed(project)
      ) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }

      // The model receives the structured prompt, while the chat displays the plain fenced text.
      studioBot.chat(project).sendChatQuery(
        prompt,
        ChatBotEvent.EntryPoint.OTHER_EDITOR,
        displayQueryString = userSelectionPrompt,
      )
    } else {
      // Only staged for the user to send, so the preamble and gathered context are never built on
      // this path.
      studioBot.chat(project).stageChatQuery(
        userSelectionPrompt,
        ChatBotEvent.EntryPoint.OTHER_EDITOR,
      )
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Runs update on a background thread, so the checks above must not need the UI thread.
    return ActionUpdateThread.BGT
  }

  @VisibleForTesting
  open fun getContext(
    project: Project,
    codeSelection: String,
    surroundingPsiElement: PsiElement,
  ): GatheredContext? = null

  /**
   * Allowed context sharing short-circuits the stored flag and skips the dialog entirely.
   */
  private fun isShareWithoutConfirmation(project: Project): Boolean =
    StudioBot.getInstance().isContextAllowed(project) ||
      PropertiesComponent.getInstance().getBoolean(SEND_KEY, false)

  private fun setShareWithoutConfirmation() {
    PropertiesComponent.getInstance().setValue(SEND_KEY, true, false)
  }

  internal fun confirmSendCode(project: Project): Boolean {
    if (isShareWithoutConfirmation(project)) return true

    // Returns true only when the user answers Yes; the stored choice affects later calls, not this
    // one.
    return MessageDialogBuilder.yesNo(
      SmlBundle.message("sml.studiobot.ask.confirmation.title"),
      SmlBundle.message("sml.studiobot.ask.confirmation.message"),
    )
      .doNotAsk(
        object : DoNotAskOption.Adapter() {
          override fun rememberChoice(isSelected: Boolean, exitCode: Int) {
            // Persists only a ticked checkbox combined with Yes, so a refusal is never remembered
            // and the dialog appears again next time.
            if (isSelected && exitCode == Messages.YES) setShareWithoutConfirmation()
          }

          override fun getDoNotShowMessage(): String {
            return SmlBundle.message("sml.studiobot.ask.confirmation.dontAskAgain")
          }
        }
      )
      .guessWindowAndAsk()
  }
}
