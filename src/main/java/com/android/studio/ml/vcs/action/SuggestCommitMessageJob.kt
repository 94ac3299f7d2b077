/*
 * Runs one commit-message generation and puts its result into the commit dialog.
 * runCommitMessageJob asks suggestCommitMessage for a message from the fast model slot and writes
 * a non-null result into the message field on the EDT. Its finally block then clears the project's
 * job record and hides the loading panel. generateSuggestionOnIo builds a prompt from the changes'
 * diffs and recent sample messages, or uses an override prompt when one is returned. It waits for
 * the whole streamed reply and keeps the cleaned text of the last model message.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.deprecation.GeminiServiceDeprecation
import com.android.tools.idea.studiobot.util.Diffs
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.controller.ModelSetManager
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.UserChatMessage
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.removeUserData
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import com.intellij.vcs.commit.CommitWorkflowUi
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Generates a commit message for the changes of [commitWorkflow] and puts it into its message
 * field; whatever happens (also Stop), the field is shown again and the job is forgotten.
 */
internal suspend fun runCommitMessageJob(
  project: Project,
  commitWorkflow: CommitWorkflowUi,
  commitMessageUi: CommitMessageUi,
  oldLoadingText: String?,
) {
  // The try/finally makes the cleanup run on success, on failure and when the job is cancelled by
  // Stop.
  try {
    val message =
      SuggestCommitMessageAction.suggestCommitMessage(
        project,
        ModelSetManager.getInstance().getModel(ModelSlot.Fast),
        GeminiServiceDeprecation.getInstance(),
        commitWorkflow,
        StudioBotAppSettings.getInstance(),
      )
    // A null result leaves the user's current text untouched; the Swing field is only written on
    // the EDT.
    if (message != null) withContext(Dispatchers.EDT) { commitMessageUi.text = message }
  } finally {
    // The job is read before switching context, so the check below compares against this run's own
    // job.
    val job = currentCoroutineContext().job
    // NonCancellable lets this block suspend onto the EDT even after cancellation; without it a
    // stopped job would skip the cleanup and leave the panel loading.
    withContext(NonCancellable + Dispatchers.EDT) {
      // The key is removed only if it still holds this exact job (identity check), so a newer
      // generation that replaced the record keeps it.
      if (project.getUserData(SuggestCommitMessageAction.KEY)?.job === job) project.removeUserData(SuggestCommitMessageAction.KEY)
      SuggestCommitMessageAction.hideLoadingPanel(commitMessageUi, oldLoadingText)
    }
  }
}

/** Asks [model] for a commit message for [changes]: their diff and the repository's recent messages as examples. */
internal suspend fun generateSuggestionOnIo(project: Project, changes: List<Change>, model: ModelApi): String? {
  // One diff per change, all joined with newlines into a single text.
  val diff = changes.joinToString("\n") { changeDiff(project, it) }
  val samples = SuggestCommitMessageAction.getSampleCommitMessagesText(project)
  // The override prompt wins whenever it is non-null; otherwise the default prompt is built.
  val prompt =
    SuggestCommitMessageAction.getPromptTextOverride(project, samples, diff)
      ?: buildPromptText(sampleCommitMessages = samples, commitDiff = diff)
  val request = ModelRequest("", emptyList(), listOf(UserChatMessage(prompt)), GenerationConfig())
  // toList waits for the entire stream, and only the text of the last ModelChatMessage is used, so
  // earlier pieces are dropped.
  val reply = model.streamGenerateContent(request).toList().filterIsInstance<ModelChatMessage>().lastOrNull()?.text
  // For example, "```\nFix crash\n```" is trimmed, loses both fences and is trimmed again to "Fix
  // crash"; a blank result becomes null.
  return reply?.trim()?.removePrefix("```")?.removeSuffix("```")?.trim()?.takeIf { it.isNotEmpty() }
}

/** The default prompt: instructions, the example messages (if any) and the diff. */
internal fun buildPromptText(sampleCommitMessages: String, commitDiff: String): String = buildString {
  append("Write a commit message for the following changes. ")
  append("Start with a short summary line, then a blank line and a brief description if needed. ")
  append("Reply with the commit message only.\n")
  // Blank samples omit the whole style section, not just its text.
  if (sampleCommitMessages.isNotBlank()) {
    append("\nFollow the style of these recent commit messages of the repository:\n")
    append(sampleCommitMessages).append('\n')
  }
  append("\nThe changes:\n")
  append(commitDiff)
}

/** A unified diff of [change], its paths relative to the project. */
private fun changeDiff(project: Project, change: Change): String {
  // With basePath "/work/proj", the path "/work/proj/app/Main.kt" becomes "app/Main.kt"; a null
  // basePath strips only the leading slash.
  fun name(path: String?) = path?.removePrefix(project.basePath.orEmpty())?.removePrefix("/")
  // A missing revision (an added or deleted file) counts as empty text.
  val before = change.beforeRevision?.content.orEmpty()
  val after = change.afterRevision?.content.orEmpty()
  // A side without a revision is written as /dev/null, and present sides get the a/ and b/
  // prefixes.
  val header = "--- ${name(change.beforeRevision?.file?.path)?.let { "a/$it" } ?: "/dev/null"}\n" +
    "+++ ${name(change.afterRevision?.file?.path)?.let { "b/$it" } ?: "/dev/null"}\n"
  return header + Diffs.unifiedDiff(Diffs.splitWithLineSeparators(before), Diffs.splitWithLineSeparators(after))
}

/** The loading panel around the commit message field. */
internal fun getLoadingPanel(commitMessageUi: CommitMessageUi): JBLoadingPanel? =
  (commitMessageUi as? JComponent)?.let { SwingUtilities.getAncestorOfClass(JBLoadingPanel::class.java, it) as JBLoadingPanel? }

/** The commit message's text field. */
internal fun getTextField(commitMessageUi: CommitMessageUi): JComponent? = (commitMessageUi as? CommitMessage)?.editorField

internal fun notify(project: Project, text: String, type: NotificationType) {
  Notification("Gemini", text, type).notify(project)
}
