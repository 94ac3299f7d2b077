/*
 * Runs a commit-dialog action that asks a language model for a commit message built from the
 * selected changes, and turns that action into a stop button while a request is running. update
 * decides whether the button is shown, enabled and what tooltip it has, based on the commit UI,
 * amend mode, pending changes, a fast model and context-sharing settings. actionPerformed either
 * cancels the running job or launches a new coroutine and stores a LoadingJob under KEY on the
 * project. That project user data is the state update reads to switch to the "Stop" look. The
 * companion helpers swap the message field for a loading indicator, filter changes, collect sample
 * messages from the VCS log and fill a prompt template whose macros PromptProvider declares.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.DefaultBrandingProviderFactory
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.deprecation.GeminiServiceDeprecation
import com.android.studio.ml.templates.BuiltInPromptsProvider
import com.android.studio.ml.templates.PromptTemplateMacros
import com.android.studio.ml.templates.PromptTemplateScheme
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.vcs.CodeChangeService
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.icons.AllIcons
import com.intellij.ide.HelpTooltip
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcs.log.impl.VcsProjectLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * An action that submits the changes on file to the LLM to get a commit message suggestion.
 *
 * This can be enabled only if the developer has consented to code assist. A meaningful error
 * message should be shown if the user is not eligible.
 */
class SuggestCommitMessageAction : AnAction() {

  /**
   * update reads commit workflow components and builds a Swing help tooltip, so it asks to be
   * called on the event dispatch thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(e: AnActionEvent) {
    // The model is looked up before the other checks because a null model does not hide the
    // action; it can still be enabled so the advertiser can run.
    val model = ModelSetManager.getInstance().getModel(ModelSlot.Fast)
    val project = e.project
    val commitWorkflow = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)
    val commitWorkflowHandler = e.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)
    val presentation = e.presentation
    // Outside a commit workflow the action is hidden entirely rather than shown disabled.
    if (project == null || commitWorkflow == null || commitWorkflowHandler == null) {
      presentation.isEnabledAndVisible = false
      return
    }
    presentation.apply {
      // If there's a commit task started, show a "Cancel" button.
      if (project.getUserData(KEY) != null) {
        icon = AllIcons.Actions.Cancel
        text = "Stop ${templatePresentation.text}"
        // Returning here skips every eligibility check, and the check above only tests whether KEY
        // is present, not whether its job is still active.
        disableRichTooltip(presentation)
        return
      }

      val settings = StudioBotAppSettings.getInstance()
      val aiSharingAllowed = settings.isContextSharingEnabled(project)
      // Amend mode only blocks the action when the handler both supports it and has it switched
      // on.
      val isAmendCommit =
        commitWorkflowHandler.amendCommitHandler.isAmendCommitModeSupported &&
          commitWorkflowHandler.amendCommitHandler.isAmendCommitMode
      val hasChanges = CodeChangeService.getInstance(project).getChanges(commitWorkflow).isNotEmpty()
      // Examples: with a model and sharing off, the action is disabled. With no model and the
      // advertiser flag on, it is enabled even when sharing is off. With no changes, it is always
      // disabled.
      isEnabled =
        !isAmendCommit &&
          hasChanges &&
          // Without a model, the action stays enabled so that the advertiser can be shown.
          (model != null && aiSharingAllowed ||
            model == null && StudioBotFlags.getInstance().isAdvertiserEnabled())
      icon = brandingProvider.suggestCommitMessageIcon
      // Clearing the text leaves an icon-only button; the cast picks the String setter, since a
      // bare null would match more than one overload.
      text = null as String?
      description =
        if (isEnabled) templatePresentation.description
        else {
          // The first failing condition wins, so an amend commit with no changes reports the amend
          // reason. The else branch is reached only when there is no model and the advertiser flag
          // is off.
          when {
            isAmendCommit -> {
              SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.amend")
            }
            !hasChanges -> {
              SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.changed")
            }
            (model != null) && !aiSharingAllowed -> {
              SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.context")
            }
            else -> {
              SmlBundle.message("sml.studiobot.suggestCommitMessage.unavailable.enabled")
            }
          }
        }
    }
    enableRichTooltip(presentation, this)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val commitWorkflow = e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI) ?: return
    val commitMessageUi = commitWorkflow.commitMessageUi
    val loadingPanel = getLoadingPanel(commitMessageUi)

    // If the loading panel shown, cancel the job.
    val currentJob = project.getUserData(KEY)
    // A stored job that has already finished is not cancelled here; control falls through and the
    // new job below overwrites KEY.
    if (currentJob != null && currentJob.job.isActive) {
      currentJob.job.cancel("User cancelled commit message generation")
      project.removeUserData(KEY)
      // Restores the loading text saved when the job was started.
      hideLoadingPanel(commitMessageUi, currentJob.oldLoadingText)
      return
    }

    // Prepare the loading panel and run the job. The job needs to be saved to allow cancellation
    // when the action is configured to show "Cancel" button.
    val oldLoadingText = loadingPanel?.loadingText
    val job = currentThreadCoroutineScope().launch {
      runCommitMessageJob(project, commitWorkflow, commitMessageUi, oldLoadingText)
    }
    // Stored right after launch so that the next update shows the stop button and the next click
    // cancels this job.
    project.putUserData(KEY, LoadingJob(job, oldLoadingText))
  }

  companion object {
    /**
     * Stored per project, so only one generation can be tracked for each project at a time.
     */
    @VisibleForTesting internal val KEY = Key<LoadingJob>("suggest.commit.message.action.job")

    /**
     * Resolved again on every access rather than cached.
     */
    private val brandingProvider: ProductBrandingProvider
      get() = DefaultBrandingProviderFactory.forFirstParty()

    /**
     * Returns null on each early exit: outside the service SLO, no model (after possibly
     * advertising), or no allowed changes. It does not restore the UI itself; hideLoadingPanel
     * reverses the three UI steps below.
     */
    suspend fun suggestCommitMessage(
      project: Project,
      commitMessageModel: ModelApi?,
      geminiServiceDeprecation: GeminiServiceDeprecation,
      commitWorkflowUi: CommitWorkflowUi,
      appSettings: StudioBotAppSettings,
    ): String? {
      if (!geminiServiceDeprecation.checkWithinSlo(true, retryForScheduledSunset = true)) {
        return null
      }

      // Display an advertisement if no model is available.
      if (commitMessageModel == null) {
        // With the advertiser flag off, a missing model ends silently with no dialog.
        if (!StudioBotFlags.getInstance().isAdvertiserEnabled()) {
          return null
        }
        val message = "sml.studiobot.advertiser.description.suggestCommitMessage"
        GeminiAdvertiser.advertiseAndSignIn(
          project,
          GeminiFeature.SUGGEST_COMMIT_MESSAGE,
          GeminiAdvertiser.DialogInfo(SmlBundle.getMessage(message)),
        )
        return null
      }

      // Hide the message panel, show a loading indicator.
      val commitMessageUi = commitWorkflowUi.commitMessageUi
      val changesToSubmit = getAllowedChanges(commitWorkflowUi, project, appSettings)
      if (changesToSubmit.isEmpty()) {
        return null
      }
      // The UI is changed only after the change list is confirmed non-empty, so the early returns
      // leave the dialog untouched.
      getTextField(commitMessageUi)?.apply { isVisible = false }
      commitMessageUi.startLoading()
      getLoadingPanel(commitMessageUi)?.loadingText = "Generating commit message"

      return generateSuggestion(commitMessageModel, changesToSubmit, project)
    }

    private fun getAllowedChanges(
      commitWorkflow: CommitWorkflowUi,
      project: Project,
      appSettings: StudioBotAppSettings,
    ): List<Change> {
      // The caller gets an empty list in three cases. A warning is shown only when sharing is off
      // or when every change is excluded, not when nothing was changed.
      val codeChangeService = CodeChangeService.getInstance(project)
      val changes = codeChangeService.getChanges(commitWorkflow)
      if (changes.isEmpty()) {
        return emptyList()
      }

      if (!appSettings.isContextSharingEnabled(project)) {
        notify(project, "Gemini context is not enabled", NotificationType.WARNING)
        return emptyList()
      }

      // Example: three selected changes that are all excluded by .aiexclude give an empty list
      // plus a warning, and the caller then returns null.
      val filteredChanges = codeChangeService.getAllowedChanges(commitWorkflow)
      if (filteredChanges.isEmpty()) {
        notify(
          project,
          "All selected files are excluded by .aiexclude files.",
          NotificationType.WARNING,
        )
      }
      return filteredChanges
    }

    /**
     * Undoes suggestCommitMessage's UI steps: shows the text field again, stops loading and
     * restores the saved loading text.
     */
    fun hideLoadingPanel(commitMessageUi: CommitMessageUi, oldLoadingText: String?) {
      getTextField(commitMessageUi)?.apply { isVisible = true }
      commitMessageUi.stopLoading()

      getLoadingPanel(commitMessageUi)?.apply {
        // Restore the content layer and the previous loading text.
        hideLoadingLayer()
        loadingText = oldLoadingText
      }
    }

    private suspend fun generateSuggestion(
      model: ModelApi,
      changes: List<Change>,
      project: Project,
    ): String? {
      // Runs the model request on the IO dispatcher instead of the caller's dispatcher.
      val result = withContext(Dispatchers.IO) { generateSuggestionOnIo(project, changes, model) }
      return result
    }

    suspend fun getSampleCommitMessagesText(project: Project): String {
      val sampleMessages = getSampleCommitMessages(project)
      // Returns an empty string when there are no samples, so no example markers are added to the
      // prompt.
      if (sampleMessages.isEmpty()) return ""
      return buildString {
        // Example: messages "a" and "b" produce two numbered headers, each followed by its message
        // and a newline, and then the end marker.
        sampleMessages.forEachIndexed { ix, message ->
          append("==== Example commit message ${ix + 1} ====\n")
          append(message).append('\n')
        }
        if (sampleMessages.isNotEmpty()) {
          append("==== End of examples ====")
        }
      }
    }

    private suspend fun getSampleCommitMessages(project: Project): List<String> {
      // Suspends until the project's VCS log is ready; if there is no log or no data manager, the
      // result is an empty list.
      val logManager = VcsProjectLog.awaitLogIsReady(project) ?: return emptyList()
      val logData = logManager.dataManager ?: return emptyList()
      val commitMessageProvider = CommitMessageCollector(logData.commitDetailsGetter)

      // Walks the stored commits with the collector, which builds the message list returned next.
      logData.storage.iterateCommits(commitMessageProvider)
      return commitMessageProvider.messages
    }

    private fun enableRichTooltip(presentation: Presentation, action: AnAction) {
      val helpTooltip =
        HelpTooltip()
          .setTitle(presentation.text)
          .setDescription(presentation.description)

      // Only add shortcut keys if keyboard shortcuts are available.
      val firstShortcut = KeymapUtil.getFirstKeyboardShortcutText(action.shortcutSet)
      // KeymapUtil returns an empty string when there is no keyboard shortcut, so the tooltip then
      // has no shortcut line.
      if (firstShortcut.isNotEmpty()) {
        helpTooltip.setShortcut(firstShortcut)
      }
      presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, helpTooltip)
    }

    private fun disableRichTooltip(presentation: Presentation) {
      // Putting null removes the custom tooltip, so the button falls back to its default tooltip.
      presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
    }

    fun getPromptTextOverride(
      project: Project,
      sampleCommitMessages: String,
      changeDiff: String,
    ): String? {
      // Returns null when the override flag is off or when no built-in template matches the group
      // and id.
      if (!StudioBotFlags.getInstance().isCommitMessageSuggestionOverrideEnabled) return null
      val template =
        PromptTemplatesManager.getInstance(project)
          .builtInPrompt(
            PromptProvider.GROUP,
            PromptProvider.SUGGEST_COMMIT_PROMPT_ID,
            PromptTemplateScheme.IDE,
          ) ?: return null
      // The map keys must match the macro names PromptProvider declares, or the placeholders stay
      // in the text.
      return PromptTemplateMacros.replaceMacros(
        template,
        mapOf("SAMPLE_COMMIT_MESSAGES" to sampleCommitMessages, "COMMIT_DIFF" to changeDiff),
      )
    }
  }

  /**
   * Supplies the editable template that getPromptTextOverride looks up with the same GROUP and
   * SUGGEST_COMMIT_PROMPT_ID.
   */
  class PromptProvider(override val groupId: String = GROUP) : BuiltInPromptsProvider {
    companion object {
      const val GROUP: String = "vcs"
      const val SUGGEST_COMMIT_PROMPT_ID: String = "suggest.commit.message"
    }

    override val displayName: String =
      SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.groupName")

    override val description: String =
      SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.description")

    override val displayPriority: Int = 20

    override fun idePrompts(): List<BuiltInPromptsProvider.PromptDefinition> {
      // Uses the same flag as getPromptTextOverride, so the template is listed only when an
      // override can be used.
      if (!StudioBotFlags.getInstance().isCommitMessageSuggestionOverrideEnabled) {
        return listOf()
      }
      // The escaped dollar signs keep literal macro placeholders in the template, which
      // replaceMacros later replaces with the real samples and diff.
      return listOf(
        BuiltInPromptsProvider.PromptDefinition(
          SUGGEST_COMMIT_PROMPT_ID,
          SmlBundle.message("sml.studiobot.prompt.library.suggestCommitMessage.promptName"),
          buildPromptText(sampleCommitMessages = "\$SAMPLE_COMMIT_MESSAGES", commitDiff = "\$COMMIT_DIFF"),
        )
      )
    }

    override fun macros(): List<BuiltInPromptsProvider.Macro> {
      return listOf(
        BuiltInPromptsProvider.Macro("SAMPLE_COMMIT_MESSAGES", "Sample commit messages"),
        BuiltInPromptsProvider.Macro("COMMIT_DIFF", "Commit diff"),
      )
    }
  }
}
