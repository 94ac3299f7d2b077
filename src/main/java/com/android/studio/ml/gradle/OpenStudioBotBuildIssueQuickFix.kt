/*
 * buildQuery turns the error context into Markdown text. runQuickFix hands that text to the chat
 * only when StudioBot is available; otherwise it shows the sign-in advertisement if that flag is
 * on, or does nothing. Both paths return an already completed future.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.gradle.project.build.events.GradleErrorContext
import com.android.tools.idea.gradle.project.sync.idea.issues.DescribedBuildIssueQuickFix
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

/**
 * The "Ask Gemini" quick fix of a Gradle build or sync error: stages a query about the error in
 * the chat, for the user to send (or, while the assistant is unavailable, offers sign-in).
 */
class OpenStudioBotBuildIssueQuickFix(private val context: GradleErrorContext) : DescribedBuildIssueQuickFix {
  /**
   * Same value as the companion constant, so the id can be named without an instance.
   */
  override val id: String = studiobotAskLinkId

  override val description: String = studiobotAskTextProvider()

  override fun runQuickFix(project: Project, dataContext: DataContext): CompletableFuture<*> {
    val studioBot = StudioBot.getInstance()
    if (!studioBot.isAvailable()) {
      // With the advertiser flag off, an unavailable assistant makes this fix do nothing.
      if (StudioBotFlags.getInstance().isAdvertiserEnabled()) {
        GeminiAdvertiser.advertiseAndSignIn(
          project,
          GeminiFeature.BUILD_ERROR,
          GeminiAdvertiser.DialogInfo(SmlBundle.message("sml.studiobot.advertiser.description.gradleError")),
        )
      }
      return CompletableFuture.completedFuture(null)
    }
    studioBot.chat(project).stageChatQuery(buildQuery(context), ChatBotEvent.EntryPoint.OTHER)
    return CompletableFuture.completedFuture(null)
  }

  companion object {
    const val studiobotAskLinkId = "open.plugin.studio.bot"

    fun studiobotAskTextProvider(): String = SmlBundle.message("sml.studiobot.gradle.quickfix.text")

    /** The query: what failed (the task, or sync), the message, its details and the files named. */
    fun buildQuery(context: GradleErrorContext): String = buildString {
      // The first match wins, so a task name beats the source. For example, task
      // :app:assembleDebug gives "Gradle task :app:assembleDebug".
      val where =
        when {
          context.gradleTask != null -> "Gradle task ${context.gradleTask}"
          context.source == GradleErrorContext.Source.SYNC -> "Gradle sync"
          else -> "The Gradle build"
        }
      // The final trim drops the last newline, so the query ends with the closing fence or the
      // file list.
      append("$where failed with this error; explain it and how to fix it:\n")
      // A null message adds no block.
      context.errorMessage?.let { append("```\n").append(it.trim()).append("\n```\n") }
      // Details are added only when non-blank and unlike the message, so the same text is not
      // fenced twice; the comparison uses the untrimmed strings.
      context.fullErrorDetails?.takeIf { it.isNotBlank() && it != context.errorMessage }?.let {
        append("Details:\n```\n").append(it.trim()).append("\n```\n")
      }
      // Paths are joined with the default ", " separator, as in "Files: a/B.kt, c/D.kt".
      if (context.sourceFiles.isNotEmpty()) {
        append("Files: ").append(context.sourceFiles.joinToString { it.path }).append('\n')
      }
    }.trim()
  }
}
