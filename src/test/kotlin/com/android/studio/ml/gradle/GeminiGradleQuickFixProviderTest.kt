/*
 * Checks the Gemini provider on the Gradle error quick-fix extension point. Warnings get no quick
 * fix. Errors get a fix whose run stages a chat query naming the task, message, description and
 * file. The test logs in and marks onboarding as completed, then waits until StudioBot reports
 * itself available, and restores both settings in finally. The staged request is read from
 * BotToolWindowService's stageQueryRequests flow, which is subscribed to before the fix runs.
 */
package com.android.studio.ml.gradle

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.gradle.project.build.events.GradleErrorQuickFixProvider
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.build.events.FileMessageEvent
import com.intellij.build.events.FilePosition
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import testsupport.TestIde

class GeminiGradleQuickFixProviderTest {
  /**
   * A fixed FileMessageEvent where only kind and message vary; the description adds a location
   * line under the message.
   */
  private class Event(private val kind: MessageEvent.Kind, override val message: String, file: File) : FileMessageEvent {
    override val id: Any = "error-1"
    override val description: String = "$message\n  at build.gradle.kts:3"
    override val filePosition = FilePosition(file, 3, 1)

    /**
     * The staged query names :app:compileDebugKotlin, and this parent id is the only place that
     * task path appears.
     */
    override fun getParentId(): Any = "[12:00] > [Task :app:compileDebugKotlin]"

    override fun getKind(): MessageEvent.Kind = kind
  }

  @Test
  fun `a build error's quick fix stages the error as a chat query, and warnings get none`() {
    TestIde.withProject(mapOf("app/build.gradle.kts" to "plugins {}\n")) { project ->
      val onboarded = StudioBotAppSettings.getInstance().isOnboardingCompleted.value
      Authenticator.current().logIn()
      StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
      try {
        // Polls every 20 ms for up to 30 s until login and onboarding make StudioBot available.
        runBlocking { withTimeout(30_000) { while (!StudioBot.getInstance().isAvailable()) delay(20) } }
        val provider =
          ExtensionPointName.create<GradleErrorQuickFixProvider>("com.android.gradle.gradleErrorQuickFixProvider").extensionList
            .single { it is GeminiGradleQuickFixProvider }
        val buildFile = File(project.basePath, "app/build.gradle.kts")
        val task = ExternalSystemTaskId.create(ExternalSystemTaskType.EXECUTE_TASK)

        assertNull(provider.createBuildIssueAdditionalQuickFix(Event(MessageEvent.Kind.WARNING, "Deprecated API", buildFile), task))
        val fix = provider.createBuildIssueAdditionalQuickFix(Event(MessageEvent.Kind.ERROR, "Unresolved reference: foo", buildFile), task)!!
        assertEquals(OpenStudioBotBuildIssueQuickFix.studiobotAskLinkId, fix.id)

        val staged = runBlocking {
          // UNDISPATCHED starts collecting at once, so the subscription exists before runQuickFix
          // stages the request and that request is not missed.
          val request = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { BotToolWindowService.getInstance(project).stageQueryRequests.first() } }
          fix.runQuickFix(project, DataContext.EMPTY_CONTEXT)
          request.await()
        }
        // Layout: a header with the task, the message in a code fence, the full description in a
        // second fence under "Details", then the file path.
        assertEquals(
          "Gradle task :app:compileDebugKotlin failed with this error; explain it and how to fix it:\n" +
            "```\nUnresolved reference: foo\n```\n" +
            "Details:\n```\nUnresolved reference: foo\n  at build.gradle.kts:3\n```\n" +
            "Files: ${buildFile.path}",
          staged.text,
        )
      } finally {
        Authenticator.current().logOut()
        StudioBotAppSettings.getInstance().setIsOnboardingCompleted(onboarded)
      }
    }
  }
}
