/*
 * Checks the startup prompt that asks whether to share a project's code, opening and closing
 * projects with unit-test mode switched off. Prompts are counted from Notifications.Bus.sent
 * filtered by the prompt's group id, and that list keeps growing across openings and restarts, so
 * the tests compare counts. The first test expects no prompt before onboarding and answers Yes.
 * After a restart it expects OptedIn to be read back with no second prompt. The second test checks
 * that a login and onboarding made before a restart still lead to a prompt for the next project.
 * After each test the flags are reset and the IDE restarted.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings.ProjectContextSharing
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.ide.StandInIde
import testsupport.TestIde

/** On opening a project, the user is asked once whether to share its code; the answer is kept per project. */
class NotifyUserToShareContextActivityTest {
  /**
   * Every prompt sent so far; the 'not asked again' check relies on this list surviving
   * TestIde.restart().
   */
  private fun prompts(): List<Notification> =
    Notifications.Bus.sent.map { it.first }.filter { it.groupId == "Gemini - Select context sharing setting" }

  @AfterEach
  fun backToUnitTestMode() {
    // Restores unit-test mode and drops the backend override, then restarts so later tests start
    // from that state.
    System.setProperty("idea.is.unit.test", "true")
    System.clearProperty("studiobot.flags.aiCodeBackend")
    TestIde.restart()
  }

  @Test
  fun `the project question is asked once and its answer stored for the project`() {
    // The prompt is not shown in unit-test mode, so this test runs the IDE as a user would.
    TestIde.application()
    System.setProperty("idea.is.unit.test", "false")
    // The restart makes the changed unit-test flag apply to the running IDE.
    TestIde.restart()
    val settings = StudioBotAppSettings.getInstance()
    settings.setContextSharingMode(ContextSharingMode.AskPerProject)

    val dir = TestIde.projectDir()
    settings.setIsOnboardingCompleted(false)
    // Opening and closing the project before onboarding completes must not send a prompt.
    StandInIde.closeProject(StandInIde.openProject(dir))
    assertEquals(0, prompts().size, "not asked before onboarding")

    settings.setIsOnboardingCompleted(true)
    val project = StandInIde.openProject(dir)
    val prompt = prompts().single()
    val yes = prompt.actions.filterIsInstance<NotificationAction>().single { it.templateText == "Yes" }
    // Answers the prompt by running its Yes action with an empty data context.
    yes.actionPerformed(AnActionEvent.createFromDataContext("notification", null, DataContext.EMPTY_CONTEXT), prompt)
    assertEquals(ProjectContextSharing.OptedIn, StudioBotProjectSettings.getInstance(project).projectContextSharing.value)
    StandInIde.closeProject(project)

    // After a restart the stored answer is read back for the same folder, and the prompt count
    // stays at one.
    TestIde.restart()
    val reopened = StandInIde.openProject(dir)
    assertEquals(ProjectContextSharing.OptedIn, StudioBotProjectSettings.getInstance(reopened).projectContextSharing.value)
    assertEquals(1, prompts().size, "not asked again")
    StandInIde.closeProject(reopened)
  }

  @Test
  fun `a user signed in before a restart is asked about the next project`() {
    // The first-party model's onboarding is complete only for a signed-in user.
    System.setProperty("studiobot.flags.aiCodeBackend", "false")
    TestIde.application()
    System.setProperty("idea.is.unit.test", "false")
    TestIde.restart()
    Authenticator.current().logIn()
    StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
    StudioBotAppSettings.getInstance().setContextSharingMode(ContextSharingMode.AskPerProject)

    // The restart checks that login and onboarding outlive it; the count is taken afterwards, so
    // prompts sent before it do not matter.
    TestIde.restart()
    val asked = prompts().size
    val project = StandInIde.openProject(TestIde.projectDir())
    // Opening the project must send exactly one new prompt.
    assertEquals(asked + 1, prompts().size)
    StandInIde.closeProject(project)
    Authenticator.current().logOut()
  }
}
